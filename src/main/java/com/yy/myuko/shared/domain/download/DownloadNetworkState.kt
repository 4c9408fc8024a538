package com.yy.myuko.shared.domain.download

import android.content.Context
import android.net.NetworkCapabilities

/** The platform's [DownloadNetworkMonitor]. */
fun DownloadNetworkMonitor(context: Context): DownloadNetworkMonitor = AndroidDownloadNetworkMonitor(context)

/** Downloads run only on a network with internet that is not blocked for the app. */
internal fun downloadNetworkOnline(blockedForApp: Boolean, hasInternet: Boolean): Boolean =
    !blockedForApp && hasInternet

/** Internet the system has validated. */
internal fun hasInternetAccess(capabilities: NetworkCapabilities): Boolean =
    capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
        capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)

/** Garlenex runs its own probes, so the internet capability alone is enough for it. */
internal fun hasInternetForGarlenex(capabilities: NetworkCapabilities): Boolean =
    capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
