/*
 * Tests the automatic quality mode of EpisodeViewModel on the shared episode test graph. Each test
 * registers an AutoQualityConfigRepository proxy that turns the feature on or off. Where it is
 * needed, the test adds a 480p option as quality index 1 through moreQualities. The page's
 * periodic ticks run on a virtual scheduler, so a test can fire ticks by advancing it. The tests
 * cover a long stall that steps quality down, a manual pick that turns auto off, and a disabled
 * config that hides auto.
 */
package com.yy.myuko.shared.presentation.screen.episode

import com.yy.myuko.shared.domain.playback.AutoQualityConfig
import com.yy.myuko.shared.domain.playback.AutoQualityConfigRepository
import com.yy.myuko.shared.domain.playback.model.ResolvedQualityOption
import com.yy.myuko.shared.domain.playback.model.VideoQuality
import com.yy.myuko.shared.presentation.screen.episode.model.VideoQualityUi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.TestCoroutineScheduler
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import kotlinx.coroutines.test.setMain
import kotlinx.coroutines.withTimeout
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.koin.core.context.loadKoinModules
import org.koin.dsl.module
import org.openani.mediamp.PlaybackState as MediampPlaybackState
import org.openani.mediamp.source.UriMediaData

/** The quality menu's "auto": the page's automatic quality steps the quality of the playing episode. */
@OptIn(ExperimentalCoroutinesApi::class)
class EpisodeAutoQualityTest : EpisodeViewModelTestGraph() {
    /** The page's ticks run on the main dispatcher's virtual clock; the test moves it on. */
    private val scheduler = TestCoroutineScheduler()

    /**
     * Main is swapped before any view model is built so that the page's ticks land on this
     * scheduler.
     */
    @Before
    fun mainOnVirtualClock() {
        Dispatchers.setMain(UnconfinedTestDispatcher(scheduler))
    }

    /**
     * Play URL of the added 480p option; the stall test expects the player to load it after the
     * step down.
     */
    private val sdUrl = "http://127.0.0.1/media/v1/1-480p.wav"

    /**
     * Registers a config repository whose "current" returns a config with the given switch; any
     * other call errors.
     */
    private fun autoQualityConfig(enabled: Boolean) {
        val config = AutoQualityConfig(enabled = enabled)
        loadKoinModules(module { single<AutoQualityConfigRepository> { answering { name -> if (name == "current") config else error("not used: $name") } } })
    }

    /**
     * Assumes an active episode in the Playing state; any other state throws a ClassCastException.
     */
    private fun playing(vm: EpisodeViewModel): PlaybackState.Playing =
        (vm.state.value as EpisodeState.Active).playback as PlaybackState.Playing

    @Test
    fun autoQualitySwitchesDownAfterALongStall() = runBlocking {
        autoQualityConfig(enabled = true)
        // Gives the episode a second, lower quality at index 1, so a step down has somewhere to
        // go.
        moreQualities = listOf(ResolvedQualityOption(quality = VideoQuality("480p"), playUrl = sdUrl))
        val vm = EpisodeViewModel()
        playFirstEpisode(vm)

        vm.onAction(EpisodeAction.SelectAutoQuality)
        // Waits until auto is on before faking the stall.
        withTimeout(10_000L) { vm.state.first { ((it as EpisodeState.Active).playback as? PlaybackState.Playing)?.autoQuality == true } }
        assertTrue(playing(vm).getAutoQualityMenuItem()!!.selected)
        // The player stalls; a stall of two seconds or more steps the quality down on a tick.
        (vm.activePlayer.value as RecordingPlayer).playbackState.value = MediampPlaybackState.PAUSED_BUFFERING
        // A real wait of 2.1 s, so the stall has lasted past the two-second mark before any tick
        // runs.
        delay(2_100L)
        // Moves the virtual clock past two tick periods, so the page's tick runs at least twice
        // with the stall in place.
        scheduler.advanceTimeBy(AUTO_QUALITY_TICK_MS * 2 + 1)
        val after = withTimeout(15_000L) {
            vm.state.first { ((it as EpisodeState.Active).playback as? PlaybackState.Playing)?.selectedQualityIndex == 1 }
        }.let { (it as EpisodeState.Active).playback as PlaybackState.Playing }

        assertEquals("480p", after.selectedQuality.quality.code)
        // The step changed the player's media to the 480p URL, not just the menu.
        assertEquals(sdUrl, (vm.activePlayer.value.mediaData.value as UriMediaData).uri)
        assertTrue(after.autoQuality)
        // Only "auto" was kept as the preference; the automatic step keeps none.
        assertEquals(1, qualitySaves)
    }

    @Test
    fun aPickOfTheUserEndsTheAutomaticQuality() = runBlocking {
        autoQualityConfig(enabled = true)
        moreQualities = listOf(ResolvedQualityOption(quality = VideoQuality("480p"), playUrl = sdUrl))
        val vm = EpisodeViewModel()
        playFirstEpisode(vm)
        vm.onAction(EpisodeAction.SelectAutoQuality)
        withTimeout(10_000L) { vm.state.first { ((it as EpisodeState.Active).playback as? PlaybackState.Playing)?.autoQuality == true } }

        // A manual choice of the same 480p that the stall test reaches automatically.
        vm.onAction(EpisodeAction.SelectQuality(VideoQualityUi("480p")))
        val after = withTimeout(10_000L) {
            vm.state.first { ((it as EpisodeState.Active).playback as? PlaybackState.Playing)?.selectedQualityIndex == 1 }
        }.let { (it as EpisodeState.Active).playback as PlaybackState.Playing }

        // The pick switches auto off, both in state and in the menu's auto item.
        assertFalse(after.autoQuality)
        assertFalse(after.getAutoQualityMenuItem()!!.selected)
    }

    @Test
    fun withoutTheAutomaticQualitySwitchedOnTheMenuHasNoAutoAndSelectingItChangesNothing() = runBlocking {
        autoQualityConfig(enabled = false)
        val vm = EpisodeViewModel()
        val before = playFirstEpisode(vm)
        // With the feature off, the menu has no auto item at all.
        assertNull(before.getAutoQualityMenuItem())

        vm.onAction(EpisodeAction.SelectAutoQuality)
        // Gives the action time to change state before the checks below.
        delay(200L)

        assertFalse(playing(vm).autoQuality)
        // No quality preference was saved, unlike the single save made when auto is chosen with
        // the feature on.
        assertEquals(0, qualitySaves)
    }
}
