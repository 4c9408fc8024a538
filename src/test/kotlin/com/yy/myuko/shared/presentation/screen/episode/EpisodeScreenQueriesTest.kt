package com.yy.myuko.shared.presentation.screen.episode

import com.yy.myuko.shared.presentation.screen.episode.component.DanmakuInputPlaybackController
import com.yy.myuko.shared.presentation.screen.episode.component.PlaybackLifecycleResumeCarry
import com.yy.myuko.shared.presentation.screen.episode.component.PlaybackPauseController
import com.yy.myuko.shared.presentation.screen.episode.model.EpisodeUiItem
import com.yy.myuko.shared.presentation.screen.episode.model.PlayCatalogUiModel
import com.yy.myuko.shared.presentation.screen.episode.model.PlayerUiItem
import com.yy.myuko.shared.presentation.screen.episode.statemachine.danmaku.DanmakuState
import com.yy.myuko.shared.presentation.screen.episode.statemachine.pip.PipState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.openani.mediamp.PlaybackState as MediaPlaybackState

class EpisodeScreenQueriesTest {
    private fun player(code: String, localOnly: Boolean) =
        PlayerUiItem(1, code, code, 0, "direct", PlaybackParseMode.Direct, "", isLocalOnly = localOnly)

    private fun episode(num: Int, localPlayable: Boolean = false) =
        EpisodeUiItem(num, "第${num}集", "第${num}集", emptyList(), isLocalPlayable = localPlayable)

    private fun activeOn(selection: EpisodeSelection, catalog: PlayCatalogUiModel) = EpisodeState.Active(
        videoId = "v1",
        screenMode = ScreenMode.NarrowNormal,
        danmaku = DanmakuState(),
        pip = PipState(),
        playCatalog = PlayCatalogState.Success(catalog, selection.playerCode),
        playback = PlaybackState.Idle(selection),
    )

    @Test
    fun routeLoadStartsTheVideoAtTheEpisodePositionAndQualityItCarries() {
        val active = EpisodeViewModel.activeFor(EpisodeState.Idle(), EpisodeAction.Load("v1", 3, "第3集", "line-a", 90_000L, "1080P"))
        assertEquals(3, active.initialEpisodeNum)
        assertEquals("第3集", active.initialEpisodeName)
        assertEquals("line-a", active.initialPlayerCode)
        assertEquals(90_000L, active.initialPlayPositionMs)
        assertEquals("1080P", active.initialQuality)
        assertTrue(isEpisodeRouteLoaded(active, "v1", dispatchedVideoId = null))
        assertFalse(isEpisodeRouteLoaded(EpisodeState.Idle(), "v1", dispatchedVideoId = "v0"))
    }

    @Test
    fun neighboursAndLocalPlayabilityFollowTheSelectedLine() {
        val catalog = PlayCatalogUiModel(
            videoId = "v1",
            players = listOf(player("online", localOnly = false), player("local", localOnly = true)),
            playerEpisodes = mapOf(
                "online" to listOf(episode(1), episode(2), episode(3)),
                "local" to listOf(episode(1, localPlayable = true), episode(2)),
            ),
            availablePlayerCodes = listOf("online", "local"),
        )
        val first = activeOn(EpisodeSelection("online", "第1集", 1), catalog)
        assertTrue(first.hasNextEpisodeInCatalog)
        assertFalse(first.hasPreviousEpisodeInCatalog)
        assertFalse(first.isSelectedEpisodeLocalUnplayable)
        val last = activeOn(EpisodeSelection("online", "第3集", 3), catalog)
        assertFalse(last.hasNextEpisodeInCatalog)
        assertTrue(last.hasPreviousEpisodeInCatalog)
        // On a downloaded-only line only the episodes with a playable file may start.
        assertFalse(activeOn(EpisodeSelection("local", "第1集", 1), catalog).isSelectedEpisodeLocalUnplayable)
        assertTrue(activeOn(EpisodeSelection("local", "第2集", 2), catalog).isSelectedEpisodeLocalUnplayable)
        assertFalse(EpisodeState.Idle().hasNextEpisodeInCatalog)
    }

    private class FakePlayer {
        var state = MediaPlaybackState.PLAYING
        var resumes = 0
    }

    private fun inputController(player: FakePlayer): Pair<DanmakuInputPlaybackController, PlaybackPauseController> {
        val pauses = PlaybackPauseController(
            playerStateSource = { player.state },
            onPause = { player.state = MediaPlaybackState.PAUSED },
            onResume = { player.resumes++; player.state = MediaPlaybackState.PLAYING },
            controllerIdentity = player,
            lifecycleResumeCarry = PlaybackLifecycleResumeCarry(),
        )
        return DanmakuInputPlaybackController(pauses) { player.state } to pauses
    }

    @Test
    fun sleepDeadlineStopsPlaybackForGoodWhileTheInputIsOpen() {
        val player = FakePlayer()
        val (input, pauses) = inputController(player)
        input.onInputAutoPause()
        assertEquals(MediaPlaybackState.PAUSED, player.state)
        input.onSleepDeadline(pauses)
        input.hideInput()
        assertEquals(0, player.resumes)
        assertEquals(MediaPlaybackState.PAUSED, player.state)
    }

    /** The page's own start lets the held resume go (FullscreenPlaybackRobolectricTest). */
    @Test
    fun backgroundClosesTheInputAndHoldsItsResumeForThePageStart() {
        val player = FakePlayer()
        val (input, pauses) = inputController(player)
        input.onInputAutoPause()
        input.onAppBackground(pauses)
        assertFalse(input.isInputVisible)
        assertEquals(0, player.resumes)
    }
}
