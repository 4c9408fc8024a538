package com.yy.myuko.shared.presentation.screen.episode.player

import com.yy.myuko.core.platform.logger
import com.yy.myuko.feature.videoplayer.data.togglePauseRespectingStall
import com.yy.myuko.shared.presentation.screen.episode.EpisodeAction
import java.util.WeakHashMap
import kotlin.time.TimeSource
import org.openani.mediamp.MediampPlayer
import org.openani.mediamp.PlaybackState

/**
 * userToggleClockMs counts from this mark, so its values are never negative.
 */
private val userToggleClockOrigin = TimeSource.Monotonic.markNow()

/**
 * One instance is shared by every user entry point.
 */
internal val userToggleDebounce = UserToggleDebounce()

/**
 * True when [elapsedMs] says this tap is a rapid re-toggle (less than 300 ms since the last
 * accepted toggle for this player). `null` = no prior toggle for this player → never debounce.
 */
internal fun isDuplicateUserToggle(elapsedMs: Long?): Boolean =
    elapsedMs != null && elapsedMs in 0L until 300L

private val userToggleLog by lazy { logger("PlayerToggle") }

/**
 * Single shared play/pause handler for every USER-initiated entry point: a rapid
 * re-toggle for the same player is DROPPED entirely — no pause command, no dispatch.
 * Otherwise a finished video restarts from the beginning, or playback is toggled and
 * the matching action is dispatched.
 */
internal fun MediampPlayer.togglePauseByUser(source: String, ui: Boolean, onAction: (EpisodeAction) -> Unit) {
    // Read before mark, so the gap is measured from the previous accepted toggle.
    val elapsedMs = userToggleDebounce.elapsedSinceLastMs(this)
    // Example: accepted at 1_000 ms, tap at 1_250 ms gives 250 and is dropped; a tap at 1_300 ms
    // is accepted.
    if (isDuplicateUserToggle(elapsedMs)) {
        userToggleLog.i {
            "event=user_toggle src=$source dropped=duplicate elapsedMs=$elapsedMs state=${playbackState.value}"
        }
        // A dropped tap is not marked, so repeated taps do not extend the window.
        return
    }
    // Marked before the branch, so a restart from FINISHED also counts as a toggle.
    userToggleDebounce.mark(this)
    userToggleLog.i {
        "event=user_toggle src=$source ui=$ui state=${playbackState.value}"
    }

    // A finished video restarts from the beginning.
    if (playbackState.value == PlaybackState.FINISHED) {
        // Seek first, so playback resumes from the start and not from the end.
        seekTo(0L)
        resume()
        onAction(EpisodeAction.PlaybackResumedByUser)
        return
    }
    onAction(
        when {
            // A true result dispatches the paused action; false dispatches the resumed action.
            togglePauseRespectingStall(this) -> EpisodeAction.PlaybackPausedByUser(ui)
            else -> EpisodeAction.PlaybackResumedByUser
        },
    )
}

/** Monotonic milliseconds since this file's clock origin. */
internal fun userToggleClockMs(): Long =
    userToggleClockOrigin.elapsedNow().inWholeMilliseconds

/** 每个播放器最近一次被接受的用户播放/暂停时间（[userToggleClockMs]）；播放器回收后自动遗忘。 */
internal class UserToggleDebounce {
    private val lastToggleMs = WeakHashMap<MediampPlayer, Long>()

    /** 距该播放器上次被接受的切换过去的毫秒数；从未切换过为 null。 */
    @Synchronized
    fun elapsedSinceLastMs(player: MediampPlayer): Long? =
        lastToggleMs[player]?.let { userToggleClockMs() - it }

    @Synchronized
    fun mark(player: MediampPlayer) {
        lastToggleMs[player] = userToggleClockMs()
    }
}
