package com.yy.myuko.shared.presentation.screen.episode

import com.yy.myuko.feature.videoplayer.player.Playable
import com.yy.myuko.shared.domain.playback.model.ResolvedQualityOption
import com.yy.myuko.shared.domain.playback.model.VideoQuality
import com.yy.myuko.shared.presentation.screen.episode.model.VideoQualityUi
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.openani.mediamp.source.UriMediaData

/** Picking another quality while playing: the quality's address plays on the episode's player and the selection moves to it. */
class EpisodeQualitySwitchTest : EpisodeViewModelTestGraph() {
    private val hdUrl = "http://127.0.0.1/media/v1/1-1080p.wav"

    @Test
    fun pickedQualityPlaysAndBecomesTheSelection() = runBlocking {
        moreQualities = listOf(ResolvedQualityOption(quality = VideoQuality("1080p"), playUrl = hdUrl))
        val vm = EpisodeViewModel()
        playFirstEpisode(vm)

        vm.onAction(EpisodeAction.SelectQuality(VideoQualityUi("1080p")))
        val playing = withTimeout(10_000L) {
            vm.state.first { ((it as? EpisodeState.Active)?.playback as? PlaybackState.Playing)?.selectedQualityIndex == 1 }
        }.let { (it as EpisodeState.Active).playback as PlaybackState.Playing }

        assertEquals(Playable.Remote(hdUrl, emptyMap()), playing.currentPlayable)
        assertNull(playing.qualitySelectionOutcome)
        assertEquals(hdUrl, (vm.activePlayer.value.mediaData.value as UriMediaData).uri)
    }

    @Test
    fun qualityTheSourceDoesNotOfferKeepsThePlaybackAndRestoresThePreference() = runBlocking {
        val vm = EpisodeViewModel()
        val before = playFirstEpisode(vm)

        vm.onAction(EpisodeAction.SelectQuality(VideoQualityUi("1080p")))
        // The failed pick puts the preference back to the quality playing.
        withTimeout(10_000L) { while (qualitySaves == 0) delay(10L) }
        val after = (vm.state.value as EpisodeState.Active).playback as PlaybackState.Playing

        assertEquals(before.selectedQualityIndex, after.selectedQualityIndex)
        assertEquals(playable, after.currentPlayable)
        assertNull(after.pendingMembershipQuality)
    }
}
