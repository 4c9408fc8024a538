/*
 * Sleeps until the first-frame stall deadline, then asks firstFrameStallWatch whether a stall
 * occurred. If there is no stall but a deadline is still pending, it logs the extension and
 * re-arms through syncFirstFrameStallTimer. If there is a stall, it reports it to
 * fallbackReportTracker and tears playback down with a NetworkTimeout.
 */
package com.yy.myuko.feature.videoplayer.player

import android.os.SystemClock
import com.garlenex.player.PlayState
import com.garlenex.player.GarlenexError
import kotlinx.coroutines.delay
import java.util.Locale

internal suspend fun MyukoGarlenexMediampPlayer.runFirstFrameStallTimer(deadlineMs: Long) {
    // The deadline is on the elapsedRealtime clock, and a deadline already past gives a zero
    // delay. For example, deadline 1000 at now 1200 gives 0.
    delay((deadlineMs - SystemClock.elapsedRealtime()).coerceAtLeast(0L))
    // Cleared before the branches, so a re-arm below starts with no stored job.
    firstFrameStallJob = null
    // A non-null result is the stall length, shown in milliseconds in the message. A null result
    // with no deadline ends the watch without logging.
    when (val stall = firstFrameStallWatch.consumeStall()) {
        null -> if (firstFrameStallWatch.deadlineMs != null) {
            MyukoGarlenexMediampPlayer.logger.i { "GarlenexPlayer first_frame_stall extend#${firstFrameStallWatch.extensions} engine=${garlenexPlayer.activeEngine} mediaBytes=${sessionGateways().sumOf { it.kernelMediaBytes }}" }
            syncFirstFrameStallTimer() // Deadline still pending: re-arm the timer.
        }

        else -> {
            val engine = garlenexPlayer.activeEngine
            val preference = garlenexPlayer.settingsManager.enginePreference.value
            val audioOnly = if (packedAudioSourceStarting()) {
                " audio_only_stall"
            } else {
                ""
            }
            val message = "first_frame_stall: PLAYING ${stall}ms without first frame " +
                "engine=$engine preference=$preference$audioOnly"
            MyukoGarlenexMediampPlayer.logger.w { "GarlenexPlayer $message" }
            // Reports the lowercase engine name, fallback position, pin flag, and whether a video
            // view is attached under an active foreground mount.
            fallbackReportTracker.onStallWithoutFallback(
                garlenexPlayer.activeEngine?.name?.lowercase(Locale.ROOT),
                fallbackPositionMs(),
                enginePinnedByFallback,
                attachedVideoViewCount > 0 && hasActiveForegroundMount(),
            )
            // This is the same teardown sequence the debug injection uses, ending with the error
            // published and the flag set to true.
            cancelErrorHold()
            garlenexPlayer.pause()
            updateBufferingState(PlayState.ERROR)
            closePlaybackGateway()
            publishError(GarlenexError.NetworkTimeout(message), true)
        }
    }
}
