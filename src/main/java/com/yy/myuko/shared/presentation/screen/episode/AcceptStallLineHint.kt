/*
 * Settles a stall-triggered switch to line `to` by waiting for proof that the new line is
 * rendering, then keeping, abandoning or reverting the switch. awaitWithProgressExtension gets a
 * 10-second base wait, a hard cap and slice, a predicate that is true when the progress probe
 * reports a phase, and a callback that logs each extension with its elapsed time. The awaited
 * block watches the active player session together with the episode state and yields "rendered"
 * once lineSwitchRenderCondition has held. The outcome is decided on the main dispatcher against
 * the current state.
 */
package com.yy.myuko.shared.presentation.screen.episode

import com.yy.myuko.shared.presentation.screen.episode.EpisodeViewModel.Companion.playbackLogger
import com.yy.myuko.shared.presentation.screen.episode.statemachine.STALL_LINE_SWITCH_PROGRESS_HARD_CAP
import com.yy.myuko.shared.presentation.screen.episode.statemachine.STALL_LINE_SWITCH_PROGRESS_SLICE
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import org.openani.mediamp.MediampPlayer

internal suspend fun EpisodeViewModel.acceptStallLineHint(
    episodeKey: String,
    to: String,
    playerBefore: MediampPlayer,
    generationBefore: Long,
    from: String,
    resumePositionMs: Long?,
) {
    val cause = awaitWithProgressExtension(
        10_000L.toDuration(DurationUnit.MILLISECONDS),
        STALL_LINE_SWITCH_PROGRESS_HARD_CAP,
        STALL_LINE_SWITCH_PROGRESS_SLICE,
        {
            stallLineSwitchProgressProbe(
                episodeKey,
                to,
                playerBefore,
                generationBefore,
            ).phase != null
        },
        { elapsed ->
            val probe = stallLineSwitchProgressProbe(
                episodeKey,
                to,
                playerBefore,
                generationBefore,
            )
            playbackLogger.i {
                "event=line_switch_progress_extend from=$from to=$to waitedMs=${elapsed.inWholeMilliseconds}" +
                    " phase=${probe.phase} noDataMs=${probe.snapshot?.noDataDurationMs} bps=${probe.snapshot?.throughputBps}"
            }
        },
    ) {
        // Latches once the target line has been seen rendering.
        var renderedSeen = false
        combine(
            _activePlayerSession.flatMapLatest { session ->
                val playerState = session?.player?.playerState ?: return@flatMapLatest flowOf(null)
                combine(playerState, session.player.isPlaying) { st, playing ->
                    LineSwitchReady().apply {
                        // READY and PAUSED set every flag. PLAYING, FINISHED and ERROR set one
                        // flag and leave the rest at LineSwitchReady's defaults. STARTING and null
                        // change nothing.
                        when (st) {
                            PlayerState.READY -> {
                                isReady = true; isPlaying = playing; isPaused = !playing
                                isFinished = false; isError = false
                            }
                            PlayerState.PAUSED -> {
                                isReady = true; isPlaying = false; isPaused = true
                                isFinished = false; isError = false
                            }
                            PlayerState.PLAYING -> isPlaying = true
                            PlayerState.FINISHED -> isFinished = true
                            PlayerState.ERROR -> isError = true
                            PlayerState.STARTING, null -> {}
                        }
                    }
                }
            },
            state,
        ) { ready, current ->
            val playingCode = when (current) {
                is EpisodeState.Active -> current.activePlayerCode
                else -> null
            }
            // The || latch means a later state, such as the player pausing, cannot undo a render
            // that was already seen.
            renderedSeen = renderedSeen || lineSwitchRenderCondition(
                ready = ready,
                playingPlayerCode = playingCode,
                targetCode = to,
                activePlayer = playerBefore,
            )
            // filterNotNull().first() suspends until the first "rendered" and then cancels the
            // combined flows.
            if (renderedSeen) "rendered" else null
        }.filterNotNull().first()
    }
    // A null cause counts as "timeout", so it can only end as abandoned or reverted.
    val result = cause ?: "timeout"
    withContext(Dispatchers.Main.immediate) {
        val active = (state.value as? EpisodeState.Active) ?: return@withContext
        // episodeKey is compared with videoId:episodeNum, so for video v1 episode 3 it must equal
        // "v1:3" to still be the same episode.
        val stillSame = (active.selection?.let { "${active.videoId}:${it.episodeNum}" }) == episodeKey
        val stillOurs = active.activePlayerCode == to || (active.playCatalog as? PlayCatalogState.Loading)?.loadingPlayerCode == to
        val res = when {
            result == "rendered" -> "switch_ok"
            // A render wins even if the user has moved on. Without one, a changed episode or line
            // leaves the user's newer choice alone.
            !stillSame || !stillOurs -> "switch_abandoned"
            else -> "switch_revert"
        }
        playbackLogger.i {
            "event=stall_line_hint result=$res videoId=${active.videoId} from=$from to=$to cause=$result resumeMs=${resumePositionMs ?: -1L}"
        }
        // Only a revert dispatches SelectPlayer back to `from`, with a message and the saved
        // resume position.
        if (res == "switch_revert") {
            dispatchAction(
                EpisodeAction.SelectPlayer(
                    from,
                    "\u5207\u6362\u5931\u8d25\uff0c\u5df2\u6062\u590d\u539f\u7ebf\u8def",
                    resumePositionMs,
                ),
            )
        }
    }
}
