/*
 * Runs when the active episode's preload inputs change. It releases pooled players on leaving a
 * cross-form preload and holds back during a soft quality switch. Otherwise it waits for the
 * active episode's first frame, then records the current playable and triggers adjacent preload.
 * It finishes with either a near-end quality refresh or a warm-up of the next episode.
 */
package com.yy.myuko.shared.presentation.screen.episode

import com.freeletics.flowredux2.State
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ActiveCrossFormReleaseSpec(private val viewModel: EpisodeViewModel) {

    suspend fun invoke(state: State<EpisodeState.Active>) {
        val identity = adjacentPreloadIdentity(
            state.snapshot.playback,
            state.snapshot.isPreloadEnabled,
            state.snapshot.screenMode != ScreenMode.NarrowFull,
        )
        // This reads the stored cross-form flag before it is overwritten below, so the comparison
        // is against the previous run.
        val isCrossFormPreloadExit = releaseOnCrossFormPreloadExit(
            viewModel.lastPreloadIdentityCrossForm,
            state.snapshot.isPreloadEnabled,
            state.snapshot.screenMode,
        )
        // The stored flag is updated on every run, even when this method later returns early.
        viewModel.lastPreloadIdentityCrossForm = identity.crossForm
        if (isCrossFormPreloadExit) {
            runCrossFormExitRelease(Dispatchers.Main.immediate) {
                val activeTag = viewModel._activePlayerSession.value.episodeTag
                val switchTag = viewModel.switchingToTag.value
                // While a switch to a different tag is in flight, `releaseAllExcept(activeTag)`
                // would also drop the incoming player, so the release is skipped.
                if (switchTag != null && switchTag != activeTag) {
                    EpisodeViewModel.PreloadSwitchLogger.i { "PreloadSwitch cross-form exit release skipped, switching to $switchTag active=$activeTag" }
                } else {
                    EpisodeViewModel.PreloadSwitchLogger.i { "PreloadSwitch cross-form exit release except $activeTag mode=${state.snapshot.screenMode}" }
                    viewModel.playerPool.releaseAllExcept(activeTag)
                }
            }
        }
        if (identity.uhdFastHold) {
            viewModel.logger.d { "triggerAdjacentPreload: uhd fast hold, resolve only" }
        }
        // When the UHD fast hold is set, adjacent preload only resolves addresses and does not
        // load resources.
        val shouldPreloadResource = state.snapshot.isPreloadEnabled && !identity.uhdFastHold
        // This returns before the first-frame wait, so a held run neither preloads nor does
        // near-end work.
        if (!shouldRunAdjacentPreload(identity)) {
            viewModel.logger.d { "triggerAdjacentPreload: hold (soft quality switch awaiting first frame)" }
            return
        }
        // 等当前集 render 成功后再做相邻预载。 //
        viewModel.awaitActiveFirstFrameForAdjacentPreload()
        if (identity.crossForm) {
            // 跨形态：在主线程立即执行。//
            withContext(Dispatchers.Main.immediate) {
                viewModel.crossFormPreloadExit()
            }
        }
        // 登记当前集已加载的播放源。 //
        if (shouldPreloadResource) {
            val playing = state.snapshot.playback as? PlaybackState.Playing
            val activeTag = viewModel._activePlayerSession.value.episodeTag
            // The playable is registered only if the pool already holds a player for the active
            // tag.
            if (playing != null && viewModel.playerPool.contains(activeTag)) {
                viewModel.playerPool.setLoadedPlayable(activeTag, playing.currentPlayable)
            }
        }
        viewModel.triggerAdjacentPreload(state.snapshot, shouldPreloadResource)
        // When preload is off or only addresses are preloaded across forms, it warms the next
        // episode instead of refreshing its qualities.
        if (state.snapshot.isPreloadEnabled && !isCrossFormAddressOnlyPreload(state.snapshot)) {
            viewModel.refreshNextQualitiesNearEnd(state.snapshot)
        } else {
            viewModel.warmNextEpisodeNearEnd(state.snapshot)
        }
    }
}
