/*
 * Maps the transports of the active network to a short label for diagnostic reports.
 */
package com.yy.myuko.shared.presentation.screen.episode.diagnostic

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

/**
 * 诊断上报用的当前网络种类：`wifi` / `ethernet` / `cellular` / `other`，无活动网络时为 `none`。
 */
fun readPlaybackDiagnosticNetworkType(context: Context): String {
    // A missing system service, or one that is not a ConnectivityManager, counts as no network.
    val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        ?: return "none"
    val capabilities = manager.activeNetwork?.let(manager::getNetworkCapabilities) ?: return "none"
    return when {
        // The checks run in the order wifi, ethernet, cellular, so a network reporting more than
        // one transport gets the label of the first match.
        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
        else -> "other"
    }
}
