package com.yy.myuko.shared.presentation.screen.episode

import arrow.core.right
import com.yy.myuko.shared.data.playback.resetResolvePrefetchGate
import com.yy.myuko.shared.domain.playback.ResolvePrefetchGate
import com.yy.myuko.shared.presentation.screen.episode.preload.PreloadEntry
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.openani.mediamp.PlaybackState as MediampPlaybackState

/** A guest's episode once the server has echoed a prefetch: the next episode is resolved as a prefetch and held paused in its own player. */
class EpisodeGuestPrefetchTest : EpisodeViewModelTestGraph() {
    @After
    fun closeGate() = resetResolvePrefetchGate()

    @Test
    fun anEchoedGuestPreloadsTheNextEpisode() = runBlocking {
        val vm = EpisodeViewModel()
        // The echo of a guest's prefetch, as the stream API reports it.
        ResolvePrefetchGate.observe("qualities", Unit.right(), guest = true) { true }
        playFirstEpisode(vm)
        val nextTag = EpisodeViewModel.episodeTag("第2集", 2)
        withTimeout(10_000L) { vm.state.first { it.isPlaybackStarted } }
        val next = withTimeout(10_000L) {
            while (vm.playerPool.getLoadedPlayable(nextTag) == null) delay(20L)
            vm.playerPool.peek(nextTag)!!
        }

        assertEquals(MediampPlaybackState.PAUSED, next.playbackState.value)
        val cached = synchronized(vm.cacheLock) { vm.preloadCache[nextTag] } as PreloadEntry.Resolved
        assertTrue(cached.source.fromPrefetch)
    }
}
