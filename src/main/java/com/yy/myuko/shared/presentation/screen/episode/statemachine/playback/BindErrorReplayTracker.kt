package com.yy.myuko.shared.presentation.screen.episode.statemachine.playback

import org.openani.mediamp.MediampPlayer
import org.openani.mediamp.PlaybackState as MediampPlaybackState

/** One state a player reached in one playback generation: the unit an error is evaluated for. */
data class ClaimablePlayerState(
    val player: MediampPlayer,
    val playbackGeneration: Long,
    val state: MediampPlaybackState,
)

/**
 * Lets each player error be evaluated once: the first claim of a player's error in a generation
 * wins; a repeat of it (a state replayed to a late collector, or on a rebind) is turned away until
 * the player leaves the error.
 */
class BindErrorReplayTracker {
    private val claimed = HashMap<MediampPlayer, ClaimablePlayerState>()

    @Synchronized
    fun claimErrorEvaluation(claim: ClaimablePlayerState): Boolean {
        if (claimed[claim.player] == claim) return false
        claimed[claim.player] = claim
        return true
    }

    /** [player] left its error state, so a later error of it is evaluated again. */
    @Synchronized
    fun release(player: MediampPlayer) {
        claimed.remove(player)
    }
}
