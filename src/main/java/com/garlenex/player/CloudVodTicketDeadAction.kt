package com.garlenex.player

import kotlin.jvm.functions.Function0

/**
 * Called when the Cloud VOD ticket of [rid] is dead. The actual reset is
 * deferred to the main thread.
 */
internal class CloudVodTicketDeadAction(private val player: GarlenexPlayer, private val rid: PlaybackRequestId) : Function0<Unit> {
    override operator fun invoke() {
            // The reset runs later on mainHandler, so it has not happened when this returns.
            player.mainHandler.post { player.onCloudVodTicketDead(rid) }
        }
}
