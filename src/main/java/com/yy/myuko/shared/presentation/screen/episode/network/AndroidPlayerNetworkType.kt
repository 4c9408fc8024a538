/*
 * Network kinds from the system callback, with cellular split by generation.
 */
package com.yy.myuko.shared.presentation.screen.episode.network

/** 系统网络回调得到的网络种类；蜂窝网络尽量细分到代际。 */
enum class AndroidPlayerNetworkType {
    Unknown,
    Offline,
    Wifi,
    Ethernet,
    Cellular,
    Cellular2G,
    Cellular3G,
    Cellular4G,
    Cellular5G,
}
