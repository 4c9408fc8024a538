package com.yy.myuko.shared.presentation.screen.episode

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Test
import org.tallator.mediamp.PlaybackState as MediampPlaybackState

/** The player's play/pause control pauses the playing episode and plays it on. */
class EpisodeTogglePlaybackTest : EpisodeViewModelTestGraph() {
    @Test
    fun toggleFromThePlayerPausesAndResumesTheEpisode() = runBlocking {
        val vm = EpisodeViewModel()
        playFirstEpisode(vm)
        val player = vm.activePlayer.value

        vm.onAction(EpisodeAction.TogglePlayback)
        withTimeout(10_000L) { player.playbackState.first { it == MediampPlaybackState.PAUSED } }
        // A second tap within 300 ms counts as the same tap.
        delay(400L)
        vm.onAction(EpisodeAction.TogglePlayback)
        withTimeout(10_000L) { player.playbackState.first { it == MediampPlaybackState.PLAYING } }
        Unit
    }
}
