/*
 * Loads danmaku for the selected episode in two passes: it first retains danmaku hosts, resets
 * segment flights, loads the episode's ad settings once and starts the tail load, then dispatches
 * a load with no duration. After waiting for the episode duration, it dispatches the load again
 * with that duration, unless the selection moved to another episode meanwhile.
 */
package com.yy.myuko.shared.presentation.screen.episode

import androidx.lifecycle.viewModelScope
import com.freeletics.flowredux2.State
import com.yy.myuko.shared.presentation.screen.episode.danmaku.DanmakuSegmentPlan
import com.yy.myuko.shared.presentation.screen.episode.danmaku.ad.DanmakuAdEpisode
import com.yy.myuko.shared.presentation.screen.episode.danmaku.ad.DanmakuAdSwitch
import com.yy.myuko.shared.presentation.screen.episode.danmaku.engine.DanmakuEngineRemoteConfigRepository
import kotlinx.coroutines.launch

internal class ActiveDanmakuLoadSpec(private val viewModel: EpisodeViewModel) {

    suspend fun invoke(state: State<EpisodeState.Active>) {
        // With no selection, nothing is retained, reset or dispatched.
        val selection = state.snapshot.playback.selection ?: return
        val episodeTag = EpisodeViewModel.episodeTag(selection.episodeName, selection.episodeNum)
        val episodeKey = selection.toEpisodeKey(state.snapshot.videoId)
        val videoId = state.snapshot.videoId
        viewModel.danmakuHostPool.retainForEpisode(
            episodeTag,
            viewModel.danmakuHostRetainCandidates(state.snapshot),
        )
        viewModel.danmakuSegmentFlights.reset()
        // The block builds the ad episode value, and `loadOnce` keys it by episode tag and video
        // id. Any exception from the Koin lookup becomes a null remote config instead of failing
        // the load.
        viewModel.danmakuAdLoader.loadOnce(episodeTag, videoId) {
            val remote = runCatching {
                viewModel.getKoin().scopeRegistry.rootScope
                    .getOrNull<DanmakuEngineRemoteConfigRepository>()?.adRemote()
            }.getOrNull()
            // Only the remote config feeds the switch, since the first argument is always null
            // here.
            val episodeSwitch = DanmakuAdSwitch.resolve(null, remote)
            DanmakuAdEpisode.of(episodeSwitch, emptyList())
        }
        // The tail load runs in its own coroutine so this method goes on to dispatch without
        // waiting for it.
        viewModel.viewModelScope.launch {
            loadDanmakuTail(viewModel, episodeTag, videoId)
        }
        // A null duration lets loading start before the duration is known.
        viewModel.dispatchAction(EpisodeAction.LoadEpisodeDanmaku(episodeKey, null))
        val durationMs = viewModel.awaitEpisodeDurationMillis(episodeTag)
        // The selection may have changed while waiting for the duration.
        val latestSelection = (viewModel.state.value as? EpisodeState.Active)?.playback?.selection
        if (latestSelection == null ||
            EpisodeViewModel.episodeTag(latestSelection.episodeName, latestSelection.episodeNum) != episodeTag
        ) return
        // Per-episode switches are refreshed only when the duration selects segmented mode.
        if (DanmakuSegmentPlan.segmentedLoad(durationMs)) {
            viewModel.logger.d { "loadDanmakuList: segmented mode for $episodeTag (duration=${durationMs}ms)" }
            viewModel.refreshPerEpisodeDanmakuSwitches()
        }
        viewModel.dispatchAction(EpisodeAction.LoadEpisodeDanmaku(episodeKey, durationMs))
    }
}
