package com.yy.myuko.shared.presentation.screen.episode

import com.yy.myuko.feature.videoplayer.player.PlayerFailedResourceKind
import com.yy.myuko.feature.videoplayer.player.PlayerLoadFailure
import com.yy.myuko.feature.videoplayer.player.PlayerLoadFailureAware
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Test
import org.openani.mediamp.metadata.MediaProperties
import org.openani.mediamp.PlaybackState as MediampPlaybackState

/** An episode that starts while the ad-free prompt is open waits for it, unless the user paused it; one that starts while the app is in the background plays once it is back; the progress of the playing episode goes to the history; a source the server turns away is resolved again. */
class EpisodePlaybackGuardTest : EpisodeViewModelTestGraph() {
    /** Plays the first episode, opens the ad-free prompt and switches to the second, which waits for the prompt paused. */
    private suspend fun secondEpisodeHeldByThePrompt(vm: EpisodeViewModel) {
        playFirstEpisode(vm)

        vm.incentivePromptHold.onPromptStarted()
        vm.onAction(EpisodeAction.SelectEpisode("第2集", 2))
        withTimeout(10_000L) {
            vm.state.first { ((it as? EpisodeState.Active)?.playback as? PlaybackState.Playing)?.selection?.episodeNum == 2 }
        }
        withTimeout(10_000L) {
            vm._activePlayerSession.first { it.episodeTag == EpisodeViewModel.episodeTag("第2集", 2) }
                .player.playbackState.first { it == MediampPlaybackState.PAUSED }
        }
    }

    @Test
    fun episodeThatStartsWhileTheAdFreePromptIsOpenWaitsForIt() = runBlocking {
        val vm = EpisodeViewModel()
        secondEpisodeHeldByThePrompt(vm)

        // The prompt's end resumes the episode it held.
        assertEquals(true, vm.incentivePromptHold.onPromptFinished(EpisodeViewModel.episodeTag("第2集", 2)))
    }

    @Test
    fun pauseMadeWhileTheAdFreePromptHoldsTheEpisodeStaysWhenItEnds() = runBlocking {
        val vm = EpisodeViewModel()
        secondEpisodeHeldByThePrompt(vm)
        vm.onAction(EpisodeAction.PlaybackPausedByUser(fromPlayerUi = true))

        // The prompt's end leaves the episode paused.
        assertEquals(false, vm.incentivePromptHold.onPromptFinished(EpisodeViewModel.episodeTag("第2集", 2)))
    }

    @Test
    fun episodeHeldWhileTheAppIsInTheBackgroundPlaysOnceItIsBack() = runBlocking {
        val vm = EpisodeViewModel()
        val player = secondEpisodeHeldAfter(vm, EpisodeAction.ChangeAppForeground(false))

        vm.onAction(EpisodeAction.ChangeAppForeground(true))
        withTimeout(10_000L) { player.playbackState.first { it == MediampPlaybackState.PLAYING } }
        Unit
    }

    @Test
    fun progressOfTheBoundPlayerIsReportedAndSaved() = runBlocking {
        val vm = EpisodeViewModel()
        val playing = playFirstEpisode(vm)
        val player = vm.activePlayer.value
        @Suppress("UNCHECKED_CAST")
        val properties = player.mediaProperties as MutableStateFlow<MediaProperties?>
        properties.value = MediaProperties(durationMillis = 60_000L)
        player.seekTo(12_000L)

        val reports = withTimeout(10_000L) {
            flow { vm.reportPlaybackProgress(player, this) }.take(1).toList()
        }

        assertEquals(EpisodeAction.ReportPlaybackProgress(playing.selection.toEpisodeKey("v1"), 12_000L, 60_000L), reports.single())
        vm.onAction(reports.single())
        withTimeout(10_000L) { while (savedHistory.none { it.positionMs == 12_000L }) delay(20L) }
        assertEquals(60_000L, savedHistory.last { it.positionMs == 12_000L }.durationMs)
    }

    @Test
    fun sourceTheServerTurnsAwayIsResolvedAgain() = runBlocking {
        val vm = EpisodeViewModel()
        val first = playFirstEpisode(vm)
        val player = vm.activePlayer.value

        @Suppress("UNCHECKED_CAST")
        val failures = (player as PlayerLoadFailureAware).loadFailures as MutableSharedFlow<PlayerLoadFailure>
        failures.emit(PlayerLoadFailure(403, PlayerFailedResourceKind.Segment, url, requestAttempt = 1))
        val again = withTimeout(10_000L) {
            vm.state.first {
                val playing = (it as? EpisodeState.Active)?.playback as? PlaybackState.Playing
                playing != null && playing.playbackGeneration > first.playbackGeneration
            }
        }.playback as PlaybackState.Playing

        assertEquals(first.selection, again.selection)
        assertEquals(MediampPlaybackState.PLAYING, vm.activePlayer.value.playbackState.value)
    }
}
