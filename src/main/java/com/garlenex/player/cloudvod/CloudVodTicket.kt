/*
 * Carries a playback ticket with its peer-to-peer permission and optional domain list.
 */
package com.garlenex.player.cloudvod

/**
 * 播放票据。
 */
data class CloudVodTicket(
    val ticket: String,
    val p2pAllowed: Boolean,
    val p2pDomains: List<String>?,
) {
    companion object
}
