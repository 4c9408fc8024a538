package com.yy.myuko.shared.presentation.screen.episode.statemachine.playback

import java.util.WeakHashMap
import org.openani.mediamp.MediampPlayer

/**
 * The position a playback recovery resumes from. A user seek that the player confirmed counts until
 * the player itself reports a position past its start, so a failure right after the seek resumes at
 * the seek's target rather than where the player was.
 */
class RecoveryPositionTracker {
    private val confirmedSeeks = WeakHashMap<MediampPlayer, Long>()

    @Synchronized
    fun onUserSeekConfirmed(player: MediampPlayer, positionMs: Long) {
        confirmedSeeks[player] = positionMs
    }

    @Synchronized
    fun recoveryPositionMs(player: MediampPlayer): Long {
        val reported = player.getCurrentPositionMillis()
        val confirmed = confirmedSeeks[player] ?: return reported
        if (reported > 0L) {
            confirmedSeeks.remove(player)
            return reported
        }
        return confirmed
    }
}
