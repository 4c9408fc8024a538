/*
 * Holds a cloud VOD ticket and whether P2P is allowed, with its domains.
 */
package com.yy.myuko.feature.videoplayer.player

data class CloudVodTicketData(
    val ticket: String,
    val p2pAllowed: Boolean,
    val p2pDomains: List<String>,
)
