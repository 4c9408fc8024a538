package com.yy.myuko.shared.presentation.screen.episode

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.tallator.mediamp.PlaybackState as MediampPlaybackState
import org.tallator.mediamp.source.UriMediaData

/** Opening an episode page: the detail and catalog load, the start request resolves the source and the episode's pooled player plays it. */
class EpisodePlaybackStartTest : EpisodeViewModelTestGraph() {
    @Test
    fun startRequestPlaysTheEpisodeOnItsPooledPlayer() = runBlocking {
        val vm = EpisodeViewModel()
        val playing = playFirstEpisode(vm)

        assertEquals(EpisodeSelection(playerCode = "line1", episodeName = "第1集", episodeNum = 1), playing.selection)
        assertEquals(playable, playing.currentPlayable)
        val player = vm.activePlayer.value
        assertSame(vm.playerPool.peek(EpisodeViewModel.episodeTag("第1集", 1)), player)
        assertEquals(url, (player.mediaData.value as UriMediaData).uri)
        assertEquals(MediampPlaybackState.PLAYING, player.playbackState.value)
        assertEquals(1, vm.activeEpisodeNum.first { it != null })
        assertEquals(vm._activePlayerSession.value.playbackGeneration, playing.playbackGeneration)
    }
}
