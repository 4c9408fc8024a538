/*
 * Checks how the episode view model turns a software-decode switch reported by the active player
 * into a player tip. The graph's `newPlayer` override makes every player a `SwitchingPlayer`, so
 * each test can cast `activePlayer` and emit switches straight into its shared flow. Each test
 * then polls `playerTips.current` for the tip text. The tests cover three cases: a tip appears
 * only once per episode and the shown switch is removed from the replay cache; a switch is held
 * back while playback is not `PLAYING`; and the text changes when an over-cap mark exists for the
 * tip key.
 */
package com.yy.myuko.shared.presentation.screen.episode

import com.yy.myuko.feature.videoplayer.player.SoftwareDecodeSwitch
import com.yy.myuko.feature.videoplayer.player.SoftwareDecodeSwitchAware
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.openani.mediamp.MediampPlayer
import org.openani.mediamp.PlaybackState as MediampPlaybackState

/** A software-decode switch of the playing episode's player: the page tells the user once the switched playback plays on. */
@OptIn(ExperimentalCoroutinesApi::class)
class SoftwareDecodeSwitchTipTest : EpisodeViewModelTestGraph() {
    /** A player that reports software-decode switches as the garlenex player does (the last one replayed until consumed). */
    private class SwitchingPlayer : RecordingPlayer(), SoftwareDecodeSwitchAware {
        /**
         * One replayed value lets a collector that subscribes after the emit still see the last
         * switch. With the extra capacity, up to five values fit in the buffer before an emit
         * would suspend on a slow collector.
         */
        override val softwareDecodeSwitches = MutableSharedFlow<SoftwareDecodeSwitch>(replay = 1, extraBufferCapacity = 4)
        override fun consumeSoftwareDecodeSwitch(switch: SoftwareDecodeSwitch) {
            // The identity check clears the replay only when the switch being consumed is still
            // the latest one, so a newer switch emitted in between stays replayed.
            if (softwareDecodeSwitches.replayCache.lastOrNull() === switch) softwareDecodeSwitches.resetReplayCache()
        }
    }

    /**
     * Every player the view model creates is a `SwitchingPlayer`, which is what makes the `as
     * SwitchingPlayer` casts in the tests hold.
     */
    override fun newPlayer(): MediampPlayer = SwitchingPlayer()

    /**
     * Polls every 10 ms. `withTimeout` throws after 10 s if no tip ever shows, which fails the
     * test.
     */
    private suspend fun awaitTip(vm: EpisodeViewModel): String = withTimeout(10_000L) {
        while (vm.playerTips.current == null) delay(10L)
        vm.playerTips.current!!.text
    }

    /** Lets the view model's collectors run, then checks no tip came. */
    private suspend fun assertNoTip(vm: EpisodeViewModel) {
        // A negative check is only as strong as this wait: the view model's collectors get 200 ms
        // to react before absence is asserted.
        delay(200L)
        assertNull(vm.playerTips.current)
    }

    /**
     * Dismisses by the current tip's id and does nothing when no tip shows.
     */
    private fun EpisodeViewModel.dismissTip() = playerTips.current?.let { playerTips.dismiss(it.id) }

    @Test
    fun aSwitchWhilePlayingIsToldOncePerSourceAndEpisode() = runBlocking {
        val vm = EpisodeViewModel()
        playFirstEpisode(vm)
        val player = vm.activePlayer.value as SwitchingPlayer

        player.softwareDecodeSwitches.emit(SoftwareDecodeSwitch(SoftwareDecodeSwitch.Source.KERNEL, "decoder_error"))
        assertEquals("已切换为软解播放", awaitTip(vm))
        // The shown switch is consumed, so a later subscriber does not get it again.
        assertEquals(emptyList<SoftwareDecodeSwitch>(), player.softwareDecodeSwitches.replayCache)

        vm.dismissTip()
        // Sent after the first tip is dismissed, so any new tip would become `current`. A second
        // switch on the same episode brings no tip, even with a different `Source` and reason.
        player.softwareDecodeSwitches.emit(SoftwareDecodeSwitch(SoftwareDecodeSwitch.Source.HOST_FORCED, "n2_retry"))
        assertNoTip(vm)
    }

    @Test
    fun aSwitchWaitsForPlaybackAndAFailureBeforeItSkipsTheTipWithoutUsingItUp() = runBlocking {
        val vm = EpisodeViewModel()
        playFirstEpisode(vm)
        val player = vm.activePlayer.value as SwitchingPlayer
        // The test drives playback state by writing into the player's state flow directly, which
        // needs it to be a `MutableStateFlow`.
        val state = player.playbackState as MutableStateFlow

        state.value = MediampPlaybackState.PAUSED_BUFFERING
        player.softwareDecodeSwitches.emit(SoftwareDecodeSwitch(SoftwareDecodeSwitch.Source.KERNEL, "decoder_error"))
        // A switch that arrives while buffering gives no tip, and neither does the move to `ERROR`
        // after it.
        assertNoTip(vm)
        state.value = MediampPlaybackState.ERROR
        assertNoTip(vm)

        state.value = MediampPlaybackState.PLAYING
        // The earlier switch was not spent, so a switch sent once playback is `PLAYING` still gets
        // the first tip.
        player.softwareDecodeSwitches.emit(SoftwareDecodeSwitch(SoftwareDecodeSwitch.Source.KERNEL, "decoder_error"))
        assertEquals("已切换为软解播放", awaitTip(vm))
    }

    @Test
    fun aRetryOverTheDecodeCapSaysTheQualityIsHigh() = runBlocking {
        val vm = EpisodeViewModel()
        playFirstEpisode(vm)
        val player = vm.activePlayer.value as SwitchingPlayer

        // What the playback machine's software-decode retry over the cap marks (onSoftwareDecodeOverCapOnce).
        vm.softwareDecodeOverCapTips.mark(softwareDecodeTipKey(player, EpisodeViewModel.episodeTag("第1集", 1)))
        // With the over-cap mark set for this player and the first episode's tag, the same switch
        // gives the longer text that also warns about the high quality.
        player.softwareDecodeSwitches.emit(SoftwareDecodeSwitch(SoftwareDecodeSwitch.Source.HOST_FORCED, "soft_decode_retry"))
        assertEquals("已切换为软解播放，当前清晰度较高，播放可能不流畅", awaitTip(vm))
    }
}
