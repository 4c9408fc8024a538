package com.yy.myuko.shared.presentation.screen.episode.player

import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.transformLatest

/** True when the cover is not held and the second flag is not set either. */
internal fun episodeSwitchCoverReleased(coverHeld: Boolean, firstFrameShown: Boolean): Boolean =
    episodeSwitchPictureSettled(!coverHeld, firstFrameShown)

/** The episode number is the part of the tag before the first ':'. */
internal fun episodeNumFromTag(episodeTag: String): Int? =
    episodeTag.substringBefore(':', "").toIntOrNull()

/** A local pending fact is active when the switch intent differs from the rendered presentation key. */
internal fun isEpisodeSwitchPending(selected: Int?, picture: Int?): Boolean =
    selected != null && picture != selected

/**
 * Emits whether the episode-switch cover is held, recomputing the hold for every change of the
 * selected episode or the active picture.
 */
@OptIn(ExperimentalCoroutinesApi::class)
internal fun episodeSwitchCoverHeldFlow(
    selectedEpisodeNum: Flow<Int?>,
    picture: Flow<ActiveEpisodePicture>,
    nowMs: () -> Long,
): Flow<Boolean> = flow {
    // Each collector gets its own hold, which carries over between combined emissions of that
    // collection.
    var hold: EpisodeSwitchCoverHold? = null
    emitAll(
        combine(selectedEpisodeNum, picture) { selected, current -> selected to current }
            .transformLatest { (selected, current) ->
                hold = nextEpisodeSwitchCoverHold(hold, selected, current, nowMs())
                emit(hold != null)
                while (true) {
                    val flippedAtMs = hold?.flippedAtMs ?: break
                    delay((flippedAtMs + 12_000L - nowMs()).coerceAtLeast(1L))
                    hold = nextEpisodeSwitchCoverHold(hold, selected, current, nowMs())
                    emit(hold != null)
                }
            },
    )
}.distinctUntilChanged()

/**
 * Next cover hold for the [selected] episode given the active [picture]; `null` means the cover is released.
 * A hold that has flipped is dropped after 12 seconds unless the first frame was shown earlier.
 */
internal fun nextEpisodeSwitchCoverHold(
    hold: EpisodeSwitchCoverHold?,
    selected: Int?,
    picture: ActiveEpisodePicture,
    nowMs: Long,
): EpisodeSwitchCoverHold? {
    if (selected == null) return null
    if (isEpisodeSwitchPending(selected, picture.episodeNum)) {
        // Still waiting for the same episode and not yet flipped: keep the existing hold instead
        // of starting a new one.
        if (hold != null && hold.episodeNum == selected && hold.flippedAtMs == null) return hold
        return EpisodeSwitchCoverHold(selected)
    }
    // No hold, or a hold for another episode, once the picture already matches: the cover is
    // released.
    val current = hold?.takeIf { it.episodeNum == selected } ?: return null
    if (picture.firstFrameShown) return null
    val flippedAtMs = current.flippedAtMs
        ?: return current.copy(
            generation = picture.generation,
            flippedAtMs = nowMs,
            engineSwitches = picture.engineSwitches,
        )
    // Same generation but the engine was switched: restart the timeout from now.
    if (current.generation == picture.generation && current.engineSwitches != picture.engineSwitches) {
        // Restarts the 12-second window from now.
        return current.copy(flippedAtMs = nowMs, engineSwitches = picture.engineSwitches)
    }
    // Example: flipped at 1_000 ms, now 13_000 ms, so 12_000 ms have elapsed and the cover is
    // released.
    if (nowMs - flippedAtMs >= 12_000L) return null
    // A new generation keeps the original flip time, so the timeout still counts from the first
    // flip.
    if (current.generation != picture.generation) {
        return current.copy(generation = picture.generation, engineSwitches = picture.engineSwitches)
    }
    return current
}

/**
 * episodeSwitchCoverReleased passes !coverHeld as ready and firstFrameShown as blocked.
 */
internal fun episodeSwitchPictureSettled(ready: Boolean, blocked: Boolean): Boolean =
    ready && !blocked

/**
 * Cover hold for a switch to [episodeNum]. Once the picture shows that episode the hold records
 * the flip time with the picture's generation and engine switch count.
 */
internal data class EpisodeSwitchCoverHold(
    val episodeNum: Int,
    val generation: Long? = null,
    val flippedAtMs: Long? = null,
    val engineSwitches: Int? = null,
)
