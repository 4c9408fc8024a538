package com.garlenex.player.cloudvod

/** Fetches a play ticket of [videoId] from the cloud VOD gateway at [host]; a blocking call. */
fun interface CloudVodTicketProvider {
    fun fetchTicket(host: String, videoId: String): CloudVodTicket
}
