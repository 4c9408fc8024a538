package com.yy.myuko.feature.videoplayer.player

import com.garlenex.player.cloudvod.CloudVodTicket
import com.garlenex.player.cloudvod.CloudVodTicketProvider
import kotlinx.coroutines.runBlocking

/**
 * Hands the cloud VOD session the app's tickets: each fetch asks [source] for a ticket of the
 * episode [context] names. The session fetches on its own background thread, so this blocks.
 */
internal class CloudVodTicketBridge(
    private val source: CloudVodTicketSource,
    private val context: CloudVodTicketContext,
    private val videoId: String,
) : CloudVodTicketProvider {
    override fun fetchTicket(host: String, videoId: String): CloudVodTicket {
        check(videoId == this.videoId) { "ticket asked for $videoId, bridge is for ${this.videoId}" }
        val data = runBlocking { source.fetchTicket(context) }
        return CloudVodTicket(data.ticket, data.p2pAllowed, data.p2pDomains)
    }
}
