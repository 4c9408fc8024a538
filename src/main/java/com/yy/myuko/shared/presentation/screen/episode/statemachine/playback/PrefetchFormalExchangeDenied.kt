/*
 * Reacts to a denied formal exchange of prefetched resources for the episode now playing. It logs
 * a warning, stops the player and replaces the Playing state with AccessPending, which forces a
 * fresh resolve with cause Retry. The action carries only an EpisodeSelection, and that selection
 * gates the whole handler.
 */
package com.yy.myuko.shared.presentation.screen.episode.statemachine.playback

import co.touchlab.kermit.Severity
import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState
import com.yy.myuko.shared.presentation.screen.episode.EpisodeSelection
import com.yy.myuko.shared.presentation.screen.episode.PlaybackState
import com.yy.myuko.shared.presentation.screen.episode.ResolveCause

/**
 * 预取资源的正式换链被拒：仅处理当前 selection（否则 noChange）。记录日志、停掉播放器后
 * override 回 [PlaybackState.AccessPending]（autoReopened=true，resolveCause=Retry）重新校验。
 */
internal class PrefetchFormalExchangeDenied(
    private val machine: PlaybackStateMachine,
) : suspend (
    ChangeableState<PlaybackState.Playing>,
    EpisodeSelection,
) -> ChangedState<PlaybackState> {
    override suspend fun invoke(
        state: ChangeableState<PlaybackState.Playing>,
        action: EpisodeSelection,
    ): ChangedState<PlaybackState> {
        // A denial for any other selection is ignored, so a late event cannot tear down the
        // episode that is now playing.
        if (action != state.snapshot.selection) return state.noChange()
        val snapshot = state.snapshot
        val denied = PlaybackStateMachine.Logger
        val deniedTag = denied.tag
        val deniedSeverity = Severity.Warn
        if (denied.config.minSeverity <= deniedSeverity) {
            denied.processLog(
                deniedSeverity,
                deniedTag,
                null,
                "event=prefetch_formal_exchange_denied episode=${snapshot.selection.episodeName} → 完整链路重校验",
            )
        }
        // 先停掉当前播放器，再落 AccessPending。
        machine.onStopPlayer(snapshot.selection.episodeName, snapshot.selection.episodeNum)
        // No start position is passed here, so AccessPending uses its own default for it. Speed
        // and aspect ratio carry over from the snapshot.
        return state.override {
            PlaybackState.AccessPending(
                selection = snapshot.selection,
                targetQuality = snapshot.selectedQuality.quality,
                playbackSpeed = snapshot.playbackSpeed,
                aspectRatioMode = snapshot.aspectRatioMode,
                forceResolve = true,
                cause = ResolveCause.Retry,
            )
        }
    }
}
