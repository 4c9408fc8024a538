package com.yy.myuko.shared.presentation.screen.episode

import com.yy.myuko.shared.domain.playback.model.SkipConfiguration
import com.yy.myuko.shared.presentation.screen.episode.model.SkipConfigurationUpdate
import com.yy.myuko.shared.presentation.screen.episode.model.applyTo
import com.yy.myuko.shared.presentation.screen.episode.model.outroRangeUpdateFromSlider
import com.yy.myuko.shared.presentation.screen.episode.model.outroSliderRange
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Test
import org.openani.mediamp.metadata.MediaProperties

/** 片头/尾: the setting made on the page is saved, skips the next episode's intro and its outro, and holds when the film is opened again. */
class EpisodeSkipIntroOutroTest : EpisodeViewModelTestGraph() {
    private fun playingEpisode(state: EpisodeState, vm: EpisodeViewModel): Int? =
        ((state as? EpisodeState.Active)?.playback as? PlaybackState.Playing)?.takeIf { !vm.historyNotResolvedYet(it) }?.selection?.episodeNum

    @Test
    fun introAndOutroSetOnThePageAreSkippedAndKept() = runBlocking {
        val vm = EpisodeViewModel()
        playFirstEpisode(vm)
        withTimeout(10_000L) { vm.state.first { (it as? EpisodeState.Active)?.skip?.isLoaded == true } }

        vm.onAction(EpisodeAction.UpdateSkipConfiguration(SkipConfigurationUpdate.Enabled(true)))
        vm.onAction(EpisodeAction.UpdateSkipConfiguration(SkipConfigurationUpdate.IntroRange(0, 30, 300)))
        vm.onAction(EpisodeAction.UpdateSkipConfiguration(SkipConfigurationUpdate.OutroRange(60, 0, 300)))
        withTimeout(10_000L) { vm.state.first { (it as? EpisodeState.Active)?.skip?.configuration?.outroStartSecondsBeforeEnd == 60 } }

        vm.onAction(EpisodeAction.NextEpisode)
        withTimeout(10_000L) { vm.state.first { playingEpisode(it, vm) == 2 } }
        val player = vm.activePlayer.value as RecordingPlayer
        player.mediaProperties.value = MediaProperties(durationMillis = 300_000L)
        // The intro is skipped at the start, and the outro's start goes on to the end.
        withTimeout(10_000L) { player.currentPositionMillis.first { it == 30_000L } }
        player.currentPositionMillis.value = 245_000L
        withTimeout(10_000L) { player.currentPositionMillis.first { it == 300_000L } }

        val again = EpisodeViewModel()
        again.onAction(EpisodeAction.Load("v1"))
        val kept = withTimeout(10_000L) { again.state.first { (it as? EpisodeState.Active)?.skip?.isLoaded == true } }
        assertEquals(vm.state.value.let { (it as EpisodeState.Active).skip.configuration }, (kept as EpisodeState.Active).skip.configuration)
    }

    @Test
    fun anOutroLongerThanTheDefaultScaleComesBackFromItsSliderWhileTheDurationIsUnknown() {
        val configuration = SkipConfiguration(isEnabled = true, outroStartSecondsBeforeEnd = 400, outroEndSecondsBeforeEnd = 20)
        val range = configuration.outroSliderRange(0)
        assertEquals(configuration, outroRangeUpdateFromSlider(range, 0, configuration).applyTo(configuration))
    }
}
