package com.yy.myuko.shared.presentation.screen.episode

import com.yy.myuko.shared.domain.episode.model.EpisodeKey
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Test
import org.openani.mediamp.PlaybackState as MediampPlaybackState
import org.openani.mediamp.source.UriMediaData

/** An episode that plays to its end: the page reports it watched and the next episode plays; an early end of stream does not count as the end. */
class EpisodePlaybackFinishTest : EpisodeViewModelTestGraph() {
    @Test
    fun finishedEpisodeIsSavedAsWatchedAndTheNextEpisodePlays() = runBlocking {
        val vm = EpisodeViewModel()
        val first = playFirstEpisode(vm)
        assertEquals(1, first.selection.episodeNum)

        finishAt(vm, positionMs = 60_000L, durationMs = 60_000L)
        val next = withTimeout(10_000L) {
            vm.state.first { ((it as? EpisodeState.Active)?.playback as? PlaybackState.Playing)?.selection?.episodeNum == 2 }
        }.playback as PlaybackState.Playing

        assertEquals(EpisodeSelection(playerCode = "line1", episodeName = "第2集", episodeNum = 2), next.selection)
        assertEquals(url, (vm.activePlayer.value.mediaData.value as UriMediaData).uri)
        assertEquals(MediampPlaybackState.PLAYING, vm.activePlayer.value.playbackState.value)
        val watched = savedHistory.single { it.episodeNum == 1 && it.positionMs == 60_000L }
        assertEquals(60_000L, watched.durationMs)
    }

    @Test
    fun endOfATrialClipWaitsForTheLogin() = runBlocking {
        trial = true
        val vm = EpisodeViewModel()
        assertEquals(true, playFirstEpisode(vm).isTrial)

        finishAt(vm, positionMs = 60_000L, durationMs = 60_000L)
        val waiting = withTimeout(10_000L) {
            vm.state.first { (it as? EpisodeState.Active)?.playback is PlaybackState.AwaitingLogin }
        }.playback as PlaybackState.AwaitingLogin

        assertEquals(PlaybackLoginRetry.TrialPlayback, waiting.retry)
        assertEquals(1, waiting.selection.episodeNum)
    }

    @Test
    fun endOfStreamRightAfterAnUpstreamLossCountsAsTheEndOnlyTheSecondTime() {
        val guard = NearEndFinishGuard()
        val key = EpisodeKey("v1", "line1", "第1集", 1)
        fun finish() = guard.isRealFinish(key, 59_000L, 60_000L, endThresholdMs = 55_000L, carriedMs = 2_000L, allowCarriedCarry = true)

        assertEquals(false, guard.isRealFinish(key, 10_000L, 60_000L, endThresholdMs = null, carriedMs = null, allowCarriedCarry = false))
        assertEquals(false, finish())
        assertEquals(true, finish())
    }
}
