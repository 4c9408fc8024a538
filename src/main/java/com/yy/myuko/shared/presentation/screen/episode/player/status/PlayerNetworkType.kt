/*
 * Network kinds the status bar can show; no Unknown or Ethernet entry.
 */
package com.yy.myuko.shared.presentation.screen.episode.player.status

/** 播放器状态栏显示的网络种类。 */
enum class PlayerNetworkType {
    Offline,
    Wifi,
    Cellular,
    Cellular2G,
    Cellular3G,
    Cellular4G,
    Cellular5G,
}
