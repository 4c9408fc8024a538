/*
 * Pairs a cloud video id with its gateway host and an optional ticket context.
 */
package com.yy.myuko.shared.domain.playback.model

import com.yy.myuko.feature.videoplayer.player.CloudVodTicketContext

data class CloudVodRoute(
    val cloudVideoId: String,
    val gatewayHost: String,
    val ticketContext: CloudVodTicketContext? = null,
)
