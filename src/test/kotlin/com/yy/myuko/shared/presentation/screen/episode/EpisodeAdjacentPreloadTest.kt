package com.yy.myuko.shared.presentation.screen.episode

import com.yy.myuko.shared.domain.auth.AuthRepository
import com.yy.myuko.shared.domain.auth.model.LoginState
import com.yy.myuko.shared.presentation.screen.episode.preload.PreloadEntry
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.koin.core.context.loadKoinModules
import org.koin.dsl.module
import org.openani.mediamp.PlaybackState as MediampPlaybackState
import org.openani.mediamp.source.UriMediaData

/** A signed-in user's episode: once its first frame is on screen, the next episode is resolved and loaded into its own pooled player, held paused. */
class EpisodeAdjacentPreloadTest : EpisodeViewModelTestGraph() {
    @Before
    fun signIn() {
        val signedIn: AuthRepository = answering { name ->
            when (name) {
                "getLoginState", "getLoginStateFlow", "loginState" -> MutableStateFlow<LoginState>(LoginState.LoggedIn("u1"))
                else -> error("not used: $name")
            }
        }
        loadKoinModules(module { single<AuthRepository> { signedIn } })
    }

    @Test
    fun theNextEpisodeIsPreloadedPausedOnceTheFirstFrameShows() = runBlocking {
        val vm = EpisodeViewModel()
        playFirstEpisode(vm)
        val nextTag = EpisodeViewModel.episodeTag("第2集", 2)
        // The recording player plays at once, so its first frame is reported as the page runs.
        withTimeout(10_000L) { vm.state.first { it.isPlaybackStarted } }
        val next = withTimeout(10_000L) {
            while (vm.playerPool.getLoadedPlayable(nextTag) == null) delay(20L)
            vm.playerPool.peek(nextTag)!!
        }

        assertEquals(url, (next.mediaData.value as UriMediaData).uri)
        assertEquals(MediampPlaybackState.PAUSED, next.playbackState.value)
        assertNotSame(vm.activePlayer.value, next)
        assertEquals(MediampPlaybackState.PLAYING, vm.activePlayer.value.playbackState.value)
        // A non-member's resolve is a preload one: marked prefetched, cached for the switch.
        val cached = synchronized(vm.cacheLock) { vm.preloadCache[nextTag] } as PreloadEntry.Resolved
        assertTrue(cached.source.fromPrefetch)
        withTimeout(10_000L) { while (vm.preloadsInFlight.isInFlight(nextTag)) delay(20L) }
        assertFalse(vm.preloadsInFlight.isInFlight(nextTag))
    }
}
