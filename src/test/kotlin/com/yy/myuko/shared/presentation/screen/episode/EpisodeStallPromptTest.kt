package com.yy.myuko.shared.presentation.screen.episode

import com.yy.myuko.feature.videoplayer.player.Playable
import com.yy.myuko.shared.domain.playback.model.ResolvedQualityOption
import com.yy.myuko.shared.domain.playback.model.VideoQuality
import com.yy.myuko.shared.presentation.screen.episode.component.PlayerTipTwoLine
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.openani.mediamp.PlaybackState as MediampPlaybackState

/** Stalls of the playing episode raise the stall prompt; accepting it plays the smoother quality. */
class EpisodeStallPromptTest : EpisodeViewModelTestGraph() {
    private val sdUrl = "http://127.0.0.1/media/v1/1-480p.wav"

    /** Three stalls of [ms] each on the active player. */
    private suspend fun stallThreeTimes(vm: EpisodeViewModel, ms: Long) {
        val player = vm.activePlayer.value as RecordingPlayer
        repeat(3) {
            player.playbackState.value = MediampPlaybackState.PAUSED_BUFFERING
            delay(ms)
            player.playbackState.value = MediampPlaybackState.PLAYING
        }
    }

    @Test
    fun threeStallsOfferTheSmootherQualityAndAcceptingPlaysIt() = runBlocking {
        moreQualities = listOf(ResolvedQualityOption(quality = VideoQuality("480p"), playUrl = sdUrl))
        val vm = EpisodeViewModel()
        playFirstEpisode(vm)

        stallThreeTimes(vm, 1_050L)
        val tip = withTimeout(5_000L) { while (vm.playerTips.current == null) delay(10L); vm.playerTips.current!! }
        assertEquals("切换", tip.actionLabel)
        assertTrue(tip.text, tip.text.startsWith("当前网络较慢"))

        tip.onShown?.invoke()
        tip.onAction!!.invoke()
        val playing = withTimeout(10_000L) {
            vm.state.first { ((it as? EpisodeState.Active)?.playback as? PlaybackState.Playing)?.selectedQualityIndex == 1 }
        }.let { (it as EpisodeState.Active).playback as PlaybackState.Playing }

        assertEquals(Playable.Remote(sdUrl, emptyMap()), playing.currentPlayable)
        // The prompt's quality is for now: the saved preference stays.
        assertEquals(0, qualitySaves)
        // Its scene is left once the new quality plays, so the tip goes.
        withTimeout(5_000L) { while (vm.playerTips.current?.id == tip.id) delay(10L) }
    }

    @Test
    fun withNoSmootherQualityTheNextLineIsOfferedAndAcceptingSwitchesToIt() = runBlocking {
        secondLine = true
        val vm = EpisodeViewModel()
        playFirstEpisode(vm)

        stallThreeTimes(vm, 1_050L)
        val tip = withTimeout(5_000L) { while (vm.playerTips.current == null) delay(10L); vm.playerTips.current!! }
        assertEquals(PlayerTipTwoLine("当前线路不稳定", "可切到", "线路二"), tip.twoLine)

        tip.onShown?.invoke()
        tip.onAction!!.invoke()
        withTimeout(10_000L) {
            vm.state.first { (it as? EpisodeState.Active)?.activePlayerCode == "line2" && it.playback is PlaybackState.Playing }
        }
        Unit
    }

    @Test
    fun shortStallsOrNoOtherQualityOrLineOfferNothing() = runBlocking {
        val vm = EpisodeViewModel()
        playFirstEpisode(vm)

        stallThreeTimes(vm, 200L)
        delay(100L)
        assertNull(vm.playerTips.current)

        // One quality and one line: stalls enough for the prompt find nothing to offer.
        stallThreeTimes(vm, 1_050L)
        delay(100L)
        assertNull(vm.playerTips.current)
        assertNotNull((vm.state.value as EpisodeState.Active).playback as? PlaybackState.Playing)
    }
}
