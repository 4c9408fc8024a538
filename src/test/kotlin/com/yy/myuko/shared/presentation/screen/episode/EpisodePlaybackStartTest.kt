package com.yy.myuko.shared.presentation.screen.episode

import com.freeletics.flowredux2.ChangeableState
import com.yy.myuko.shared.domain.episode.model.EpisodeKey
import com.yy.myuko.shared.domain.playhistory.model.PlayHistory
import com.yy.myuko.shared.domain.video.error.VideoError
import com.yy.myuko.shared.presentation.screen.episode.statemachine.resolveLocalDetailRemoteFailure
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.openani.mediamp.PlaybackState as MediampPlaybackState
import org.openani.mediamp.source.UriMediaData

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

    @Test
    fun reopenedEpisodeResumesWhereItWasLeftAndSavesItsProgressAgain() = runBlocking {
        lastWatched = PlayHistory("", "v1", "片名", playerCode = "line1", episodeNum = 1, episodeName = "第1集",
            playPositionMs = 30_000L, durationMs = 360_000L, createdAt = 0L, updatedAt = 0L)
        val vm = EpisodeViewModel()
        playFirstEpisode(vm)

        val player = vm.activePlayer.value as RecordingPlayer
        withTimeout(10_000L) { player.currentPositionMillis.first { it == 30_000L } }
        // The player plays on from there, which lands the seek.
        player.currentPositionMillis.value = 30_500L
        withTimeout(10_000L) {
            vm.state.first { ((it as? EpisodeState.Active)?.playback as? PlaybackState.Playing)?.continueWatchingResolution == ContinueWatchingResolution.Completed }
        }
        vm.onAction(EpisodeAction.ReportPlaybackProgress(EpisodeKey("v1", "line1", "第1集", 1), 31_000L, 360_000L))
        withTimeout(10_000L) { while (savedHistory.none { it.positionMs == 31_000L }) kotlinx.coroutines.delay(10) }
    }

    @Test
    fun pageEnteredToStartPlaybackKeepsItsAutoPlayOnceTheDetailLoads() = runBlocking {
        val vm = EpisodeViewModel()
        vm.onAction(EpisodeAction.Load("v1", autoPlay = true))
        val loaded = withTimeout(10_000L) {
            vm.state.first { (it as? EpisodeState.Active)?.videoDetail is VideoDetailState.Success }
        }
        assertEquals(true, loaded.isAutoPlayEnabled)
    }

    @Test
    fun pageBuiltFromDownloadsNoLongerAwaitsTheRemoteOnceItIsMerged() = runBlocking {
        val vm = EpisodeViewModel()
        vm.onAction(EpisodeAction.Load("v1"))
        val loaded = withTimeout(10_000L) {
            vm.state.first { (it as? EpisodeState.Active)?.videoDetail is VideoDetailState.Success }
        } as EpisodeState.Active
        // As the page stands when it was drawn from the downloads alone: the remote detail is still to come.
        val local = loaded.copy(videoDetail = (loaded.videoDetail as VideoDetailState.Success).copy(origin = DetailOrigin.LocalFirst, pendingRemoteUpgrade = true))
        val merged = vm.mergeRemoteDetail(ChangeableState(local), EpisodeAction.MergeRemoteDetail("v1", local.loadEpoch, arrow.core.Either.Right(loaded.remoteDetail!!)))
            .reduce(local) as EpisodeState.Active
        // A tap then plays instead of reloading the page again.
        assertEquals(false, merged.isDetailAwaitingRemote)
    }

    @Test
    fun pageBuiltFromDownloadsStillAutoPlaysWhenTheRemoteDetailFails() = runBlocking {
        val vm = EpisodeViewModel()
        vm.onAction(EpisodeAction.Load("v1", autoPlay = true))
        val loaded = withTimeout(10_000L) {
            vm.state.first { (it as? EpisodeState.Active)?.videoDetail is VideoDetailState.Success }
        } as EpisodeState.Active
        // As the page stands when it was drawn from the downloads alone: autoplay waits on the remote detail.
        val local = loaded.copy(
            videoDetail = (loaded.videoDetail as VideoDetailState.Success).copy(origin = DetailOrigin.LocalFirst),
            isAutoPlayEnabled = false,
            pendingAutoPlay = true,
        )
        assertEquals(true, local.resolveLocalDetailRemoteFailure(VideoError.LoadFailed("timeout")).isAutoPlayEnabled)
    }
}
