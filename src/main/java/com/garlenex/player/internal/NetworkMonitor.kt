/*
 * Reports the device's active network state and forwards connect and disconnect events to lambdas
 * the caller supplies. The queries read ConnectivityManager fresh on each call and keep no state;
 * start registers one NetworkCallback for networks with internet capability, and stop removes it.
 * Events are re-posted to the main looper, and the stored lambdas are read only when the posted
 * task runs, so a stop between arrival and delivery drops the event.
 */
package com.garlenex.player.internal

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Handler
import android.os.Looper

/**
 * 网络监听器
 *
 * 基于 ConnectivityManager.NetworkCallback 实时监听网络状态变化。
 *
 * 用法：
 * - `start(onLost, onAvailable)` 开始监听
 * - `stop()` 停止监听
 * - `isConnected()` 查询当前网络状态
 */
internal class NetworkMonitor(private val context: Context) {

    private val connectivityManager =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    private val mainHandler = Handler(Looper.getMainLooper())
    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    /** 网络断开时的回调（主线程执行） */
    private var onLost: (() -> Unit)? = null
    /** 网络恢复时的回调（主线程执行） */
    private var onAvailable: (() -> Unit)? = null

    /**
     * Unvalidated networks count as not connected here, even though connectivity() keeps them
     * apart from OFFLINE.
     */
    fun isConnected(): Boolean = connectivity() == Connectivity.VALIDATED

    /**
     * 网络三态：
     * - `OFFLINE`：没有活动网络 / 活动网络不具备访问互联网能力
     * - `UNVALIDATED`：具备互联网能力但 NET_CAPABILITY_VALIDATED 尚未置位
     * - `VALIDATED`：系统探测通过
     */
    fun connectivity(): Connectivity {
        val network = connectivityManager.activeNetwork ?: return Connectivity.OFFLINE
        val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return Connectivity.OFFLINE
        // 活动网络无 INTERNET 能力 → OFFLINE；
        // 有 INTERNET 但无 VALIDATED → UNVALIDATED（不视作断网）。
        if (!capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
            return Connectivity.OFFLINE
        }
        return if (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
            Connectivity.VALIDATED
        } else {
            Connectivity.UNVALIDATED
        }
    }

    /**
     * 返回当前活动网络的估计下行带宽（Kbps）。
     * 来自 [NetworkCapabilities.getLinkDownstreamBandwidthKbps]；无活动网络或不可用时返回 0。
     */
    fun estimatedBandwidthKbps(): Int {
        val network = connectivityManager.activeNetwork ?: return 0
        return connectivityManager
            .getNetworkCapabilities(network)
            ?.linkDownstreamBandwidthKbps
            ?: 0
    }

    /** 网络连接类型探测（wifi / cellular / ethernet / none） */
    fun networkType(): NetworkType {
        // A null active network or null capabilities both give NONE.
        val caps = connectivityManager.activeNetwork
            ?.let { connectivityManager.getNetworkCapabilities(it) }
            ?: return NetworkType.NONE
        // Branch order sets priority: a network that reports both wifi and cellular transport is
        // classed as WIFI, and any other transport falls through to NONE.
        return when {
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> NetworkType.WIFI
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> NetworkType.CELLULAR
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> NetworkType.ETHERNET
            else -> NetworkType.NONE
        }
    }

    /**
     * 开始监听网络状态变化。
     * @param onLost 网络断开时的回调（主线程执行）
     * @param onAvailable 网络恢复时的回调（主线程执行）
     */
    fun start(onLost: () -> Unit, onAvailable: () -> Unit) {
        // 先注销旧回调，防止重复注册
        networkCallback?.let {
            try {
                connectivityManager.unregisterNetworkCallback(it)
            } catch (e: Exception) {
            }
        }
        // Kept in fields rather than captured by the callback, so the posted runnables invoke
        // whatever lambdas are current when they run, or nothing after stop().
        this.onLost = onLost
        this.onAvailable = onAvailable

        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                // The system calls this for each network that matches the request, so with several
                // such networks one loss can be reported while another network remains.
                mainHandler.post { this@NetworkMonitor.onAvailable?.invoke() }
            }

            override fun onLost(network: Network) {
                mainHandler.post { this@NetworkMonitor.onLost?.invoke() }
            }
        }
        networkCallback = callback

        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()

        // Matches any network with internet capability, whether or not it is validated.
        connectivityManager.registerNetworkCallback(request, callback)
    }

    /** 停止监听并释放回调引用 */
    fun stop() {
        networkCallback?.let { connectivityManager.unregisterNetworkCallback(it) }
        networkCallback = null
        onLost = null
        onAvailable = null
    }
}
