/*
 * Drives the stall prompt during playback. Buffering changes of the bound player feed
 * stallPromptTracker, which either gives a verdict at once or, while a stall lasts, gives a wait
 * after which onTotalTimer decides. A verdict leads to showStallPrompt. It offers a smoother
 * quality, or else the next line, as a player tip with a switch action, and a watcher dismisses
 * the tip once its scene is left. Accepting the offer dispatches the quality or player selection,
 * then logs the outcome or hands it to acceptStallLineHint.
 */
package com.yy.myuko.shared.presentation.screen.episode

import com.yy.myuko.core.platform.currentTimeMillis
import com.yy.myuko.feature.videoplayer.data.PlaybackFirstFrame
import com.yy.myuko.shared.presentation.screen.episode.EpisodeViewModel.Companion.playbackLogger
import com.yy.myuko.shared.presentation.screen.episode.component.PlayerTipTwoLine
import com.yy.myuko.shared.presentation.screen.episode.model.VideoQualityUi
import com.yy.myuko.shared.presentation.screen.episode.statemachine.playback.decodeCapability
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * The stall tip's display time, 8 s, passed as durationMillis.
 */
private const val STALL_PROMPT_TIP_MS = 8000L
/**
 * The longest wait for the accepted quality's result; after it the result is logged as timeout.
 */
private const val STALL_PROMPT_ACCEPT_WAIT_MS = 10_000L

/**
 * A buffering change of the active player while the episode plays (after its first frame): it goes to
 * [EpisodeViewModel.stallPromptTracker], and while a stall lasts the rest of the 10 s total is timed.
 * Either verdict shows the stall prompt.
 */
internal suspend fun EpisodeViewModel.onStallPromptBuffering(buffering: Boolean) {
    val active = state.value as? EpisodeState.Active ?: return
    val playing = active.playback as? PlaybackState.Playing ?: return
    val player = _activePlayer.value
    if (!isPlayerBoundToPlayback(player, playing)) return
    // A buffering start before this request's first frame is startup loading, not a stall. A
    // buffering end still goes through, and a player without the first-frame feature gives null,
    // which also passes.
    if (buffering && player.features[PlaybackFirstFrame]?.renderedThisRequest?.value == false) return
    val key = stallPromptKey(playing)
    // watching is false on another screen, in picture-in-picture, or while a cast request is
    // active or pending.
    val watching = active.isScreenActive && !active.isInPictureInPictureMode &&
        active.castRequest == null && active.pendingCastRequest == null
    val trigger = stallPromptTracker.onBuffering(key, buffering, watching, currentTimeMillis(), playing.userQualityPickSeq)
    if (trigger != null) {
        showStallPrompt(key, trigger)
        return
    }
    // Null means no stall total is being timed. Otherwise this coroutine sleeps for the rest of
    // the total, and onTotalTimer then decides with the same key and the time after the wait.
    val waitMs = stallPromptTracker.msUntilTotal(currentTimeMillis()) ?: return
    delay(waitMs)
    if (stallPromptTracker.onTotalTimer(key, currentTimeMillis())) showStallPrompt(key, StallPromptTrigger.Total)
}

/**
 * The stall prompt of the playback [key]: a smoother quality of the episode, else the next line; with
 * neither there is nothing to offer. Shown, it closes the tracker's window; it goes once its scene is left.
 */
private fun EpisodeViewModel.showStallPrompt(key: String, trigger: StallPromptTrigger) {
    val active = state.value as? EpisodeState.Active ?: return
    val playing = active.playback as? PlaybackState.Playing ?: return
    // The prompt can arrive after a delay. A different key means the line, episode or playback
    // generation changed, so the old verdict is dropped.
    if (stallPromptKey(playing) != key) return
    val from = playing.selectedQuality.quality
    // A downgrade with the same code as the current quality offers nothing, so it counts as none.
    val to = networkInsufficientDowngrade(from, playing.qualityOptions.map { it.quality }, decodeCapability())
        ?.takeUnless { it.sameCodeAs(from) }
    val catalog = active.currentCatalog
    // A line is looked up only when there is no quality to offer, with an empty exclusion set.
    val line = if (to == null) catalog?.nextSwitchablePlayer(active.activePlayerCode, emptySet(), playing.selection) else null
    playbackLogger.i { "event=stall_prompt trigger=$trigger key=$key from=${from.code} to=${to?.code} line=$line" }
    if (to != null) {
        showStallPromptTip(key, from, networkInsufficientHintText(to), null) {
            acceptStallPrompt(StallPromptReturn(from, to, playing.selection))
        }
    } else if (line != null) {
        // The line name falls back from the detail's name map to the catalog player's name to the
        // raw code, skipping blank names.
        val lineName = (active.videoDetail as? VideoDetailState.Success)?.detail?.playerCodeToName?.get(line)?.takeIf { it.isNotBlank() }
            ?: catalog?.getPlayer(line)?.playerName?.takeIf { it.isNotBlank() }
            ?: line
        showStallPromptTip(key, from, outageLineHintText(lineName), outageLineHintTwoLine(lineName)) {
            acceptStallLine(line, lineName)
        }
    }
}

private fun EpisodeViewModel.showStallPromptTip(
    key: String,
    quality: VideoQualityUi,
    text: String,
    twoLine: PlayerTipTwoLine?,
    onAccept: () -> Unit,
) {
    // sceneWatch is assigned only after show returns, so onDismiss reads the captured var; a
    // dismiss before that finds null and cancels nothing.
    var sceneWatch: Job? = null
    playerTips.show(
        text = text,
        durationMillis = STALL_PROMPT_TIP_MS,
        actionLabel = "切换",
        onAction = onAccept,
        onDismiss = { sceneWatch?.cancel() },
        onShown = { stallPromptTracker.markShown(key) },
        twoLine = twoLine,
    )
    // With no current tip after show, no scene watch is started.
    val shownId = playerTips.current?.id ?: return
    sceneWatch = viewModelScope.launch {
        // The watch waits for the first state that has left the prompt's scene, telling the check
        // whether this tip is still current. It then dismisses by id, so a newer tip is left
        // alone.
        state.first { hasLeftWatchStallPromptScene(it, playerTips.current?.id == shownId, key, quality) }
        playerTips.dismiss(shownId)
    }
}

/** Accepting the quality offer: the smoother quality plays for now, the saved preference stays. */
private fun EpisodeViewModel.acceptStallPrompt(prompt: StallPromptReturn) {
    // keepPreference = true switches this playback only; the saved quality preference stays.
    dispatchAction(EpisodeAction.SelectQuality(prompt.to, keepPreference = true))
    viewModelScope.launch {
        val result = withTimeoutOrNull(STALL_PROMPT_ACCEPT_WAIT_MS) {
            // The first state for which acceptStallPromptResult gives a non-null result ends the
            // wait.
            state.mapNotNull { acceptStallPromptResult(it, null, prompt.to) }.first()
        } ?: "timeout"
        playbackLogger.i {
            "event=stall_prompt_accept episode=${prompt.episode.episodeNum} from=${prompt.from.code} to=${prompt.to.code} result=$result"
        }
    }
}

/** Accepting the line offer: the episode goes on at its position on [to]; [acceptStallLineHint] keeps or reverts it. */
private fun EpisodeViewModel.acceptStallLine(to: String, lineName: String) {
    val active = state.value as? EpisodeState.Active ?: return
    val from = active.activePlayerCode ?: return
    // The episode key is videoId:episodeNum, e.g. v1:3; without a selection nothing is switched.
    val episodeKey = active.selection?.let { "${active.videoId}:${it.episodeNum}" } ?: return
    // The position, the player and the session generation are captured before the dispatch, so
    // acceptStallLineHint can compare against them after the switch.
    val resumePositionMs = sampleLineSwitchResumePositionMs(active)
    val playerBefore = _activePlayer.value
    val generationBefore = _activePlayerSession.value.playbackGeneration
    dispatchAction(EpisodeAction.SelectPlayer(to, EpisodeCopy.Error.switchedToLine(lineName), resumePositionMs))
    viewModelScope.launch {
        acceptStallLineHint(episodeKey, to, playerBefore, generationBefore, from, resumePositionMs)
    }
}
