/*
 * Immutable snapshot of every signal the network resolver reads; the source replaces it with
 * copy() on each change, and the defaults describe a state where nothing has been observed yet.
 */
package com.yy.myuko.shared.presentation.screen.episode.network

internal data class AndroidPlayerNetworkInputs(
    val transport: AndroidNetworkTransport = AndroidNetworkTransport.Unknown,
    val hasReadPhoneStatePermission: Boolean = false,
    val networkSubscriptionId: Int? = null,
    val activeDataSubscriptionId: Int? = null,
    val defaultDataSubscriptionId: Int? = null,
    val radioSubscriptionId: Int? = null,
    val cellularType: AndroidPlayerNetworkType = AndroidPlayerNetworkType.Cellular,
)

/** 默认网络的承载类型；Unknown 表示尚未观察到，None 表示没有默认网络。 */
internal enum class AndroidNetworkTransport { Unknown, None, Wifi, Ethernet, Cellular, Other }
