package com.yy.myuko.shared.presentation.screen.episode

import com.yy.myuko.feature.videoplayer.player.Playable
import com.yy.myuko.shared.domain.playback.model.ResolvedPlaySource
import com.yy.myuko.shared.domain.playback.model.ResolvedQualityOption
import com.yy.myuko.shared.domain.playback.model.VideoQuality
import com.yy.myuko.shared.presentation.screen.episode.preload.PreloadEntry
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Test
import org.openani.mediamp.source.UriMediaData

/** Switching to an episode whose player was preloaded: a fitting preload plays at once, another quality goes through the full chain. */
class EpisodePreloadSwitchTest : EpisodeViewModelTestGraph() {
    private val preloadedUrl = "http://127.0.0.1/media/v1/2-preloaded.wav"
    private val preloaded = Playable.Remote(preloadedUrl, emptyMap())

    /** Episode 2 as the adjacent preload leaves it: its resolved source at [qualityCode] and its loaded playable. */
    private fun preloadSecondEpisode(vm: EpisodeViewModel, qualityCode: String) {
        val tag = EpisodeViewModel.episodeTag("第2集", 2)
        val source = ResolvedPlaySource(
            qualityOptions = listOf(ResolvedQualityOption(quality = VideoQuality(qualityCode), playUrl = preloadedUrl)),
            selectedQualityIndex = 0,
            currentPlayable = preloaded,
        )
        synchronized(vm.cacheLock) { vm.preloadCache[tag] = PreloadEntry.Resolved(source) }
        vm.playerPool.setLoadedPlayable(tag, preloaded)
    }

    /** Selects episode 2 while the page's bind host mounts each player it is handed, as the screen does. */
    private suspend fun switchToSecondEpisode(vm: EpisodeViewModel): PlaybackState.Playing = coroutineScope {
        val bindHost = launch(Dispatchers.Default) {
            vm.bindHostMountState.collect { if (it.players.isNotEmpty()) vm.onBindHostMounted(it.generation) }
        }
        vm.onAction(EpisodeAction.SelectEpisode("第2集", 2))
        withTimeout(10_000L) {
            vm.state.first { ((it as? EpisodeState.Active)?.playback as? PlaybackState.Playing)?.selection?.episodeNum == 2 }
        }.let { (it as EpisodeState.Active).playback as PlaybackState.Playing }
            .also { bindHost.cancel() }
    }

    @Test
    fun fittingPreloadPlaysWithoutAnotherResolve() = runBlocking {
        val vm = EpisodeViewModel()
        playFirstEpisode(vm)
        preloadSecondEpisode(vm, "720p")

        val playing = switchToSecondEpisode(vm)

        assertEquals(preloaded, playing.currentPlayable)
        assertEquals(preloadedUrl, (vm.activePlayer.value.mediaData.value as UriMediaData).uri)
    }

    @Test
    fun preloadOfAnotherQualityMissesAndTheFullChainResolves() = runBlocking {
        val vm = EpisodeViewModel()
        playFirstEpisode(vm)
        preloadSecondEpisode(vm, "1080p")

        val playing = switchToSecondEpisode(vm)

        assertEquals(playable, playing.currentPlayable)
    }
}
