/*
 * Relays system network availability changes to the native core and fans resync requests out to
 * business listeners. notifyNetworkChanged checks the library, hands the native call to
 * deliverNetworkChange, then logs ok or fail. requestResync runs every listener in one shared hub
 * and logs their count. Log calls sit in runCatching so logging cannot alter results.
 */
package com.yy.myuko.component.ktor.addressing

import android.util.Log

/**
 * Android 端：把系统网络可用性变化转达给 core-rdic，并分发业务侧 resync 请求。
 */
object GarlenexNetworkHook {
    private val resyncHub = GarlenexNetworkResyncHub()

    /**
     * 注册一个 resync 回调。返回取消注册的闭包。
     */
    fun addResyncListener(listener: (String) -> Unit): () -> Unit = resyncHub.register(listener)

    /**
     * 通知 core-rdic "系统网络变了"。返回 true 表示实际转发成功；native lib 未加载时直接返回 false。
     */
    fun notifyNetworkChanged(available: Boolean, handle: Long, reason: String): Boolean {
        // Checked here as well so an unloaded library logs a distinct skip line instead of a
        // forward failure.
        if (!isGarlenexLoaded()) {
            runCatching { Log.i("ZQ-NET", "zq_net skip lib_not_loaded available=$available reason=$reason") }
            return false
        }
        // Filled only if the native call throws; left null, the log line shows err=unknown.
        var error: Throwable? = null
        val ok = deliverNetworkChange(
            { GarlenexSessionNativeLib.nativeNetworkChanged(available, handle) },
            { error = it },
            ::isGarlenexLoaded,
        )
        runCatching {
            val line = garlenexNetForwardLogLine(ok, available, handle, reason, error)
            if (ok) Log.i("ZQ-NET", line) else Log.w("ZQ-NET", line)
        }
        return ok
    }

    /**
     * 请求业务侧补一次 resync，reason 原样转发给所有已注册的回调。
     */
    fun requestResync(reason: String) {
        val listeners = resyncHub.request(reason)
        runCatching {
            Log.i("ZQ-NET", "zq_net resync reason=$reason listeners=$listeners")
        }
    }
}
