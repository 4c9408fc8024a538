package com.yy.myuko.shared.presentation.screen.episode

import arrow.core.Either
import arrow.core.right
import com.yy.myuko.feature.videoplayer.player.Playable
import com.yy.myuko.shared.domain.playback.error.PlaybackError
import com.yy.myuko.shared.domain.playback.model.ResolvedPlaySource
import com.yy.myuko.shared.domain.playback.model.ResolvedQualityOption
import com.yy.myuko.shared.domain.playback.model.VideoQuality
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the adjacent preload runs on: how far a neighbour is resolved and built, and which neighbours. */
class AdjacentPreloadRulesTest {
    @Test
    fun creditDecidesHowFarTheNeighbourIsResolved() {
        // A skip reason (a guest the server has not echoed) fetches qualities only, whatever else holds.
        assertEquals(
            AdjacentResolveMode.QualitiesOnly,
            adjacentResolveMode(AdjacentPrebuild.FullPreload, memberReason = null, skipReason = "guest_no_echo", debugAsMember = false),
        )
        // A member resolves formally.
        assertEquals(
            AdjacentResolveMode.Formal,
            adjacentResolveMode(AdjacentPrebuild.FullPreload, memberReason = "member", skipReason = null, debugAsMember = false),
        )
        // A signed-in non-member gets the preload resolve (null), exchanged formally at the switch.
        assertNull(adjacentResolveMode(AdjacentPrebuild.FullPreload, memberReason = null, skipReason = null, debugAsMember = false))
        // An echoed guest resolves the steady next episode, and only fetches qualities for the others.
        assertNull(adjacentResolveMode(AdjacentPrebuild.FullPreload, null, null, false, guestSteadyStateFullPreload = true, openedByEcho = true))
        assertEquals(
            AdjacentResolveMode.QualitiesOnly,
            adjacentResolveMode(AdjacentPrebuild.InstanceOnly, null, null, false, guestSteadyStateFullPreload = false, openedByEcho = true),
        )
    }

    @Test
    fun prebuildFollowsThePlayerDecisionAndTheGuestEcho() {
        assertEquals(AdjacentPrebuild.FullPreload, adjacentPrebuildMode(preloadPlayer = true, openedByEcho = false))
        assertEquals(AdjacentPrebuild.None, adjacentPrebuildMode(preloadPlayer = false, openedByEcho = false))
        assertEquals(AdjacentPrebuild.InstanceOnly, adjacentPrebuildMode(preloadPlayer = true, openedByEcho = true))
        val steady = guestAdjacentFullPreload(isGuest = true, openedByEcho = true, offset = 1)
        assertTrue(steady)
        assertFalse(guestAdjacentFullPreload(isGuest = true, openedByEcho = true, offset = -1))
        assertEquals(AdjacentPrebuild.FullPreload, adjacentPrebuildMode(preloadPlayer = false, openedByEcho = true, guestSteadyStateFullPreload = steady))
    }

    @Test
    fun swipeDirectionOnlyPreloadsAheadOfTheLastSwitchAndWarmsTheOtherSide() {
        assertEquals(listOf(1), preloadWindowOffsets(false, null as EpisodeSwitchDirection?, intentOnly = true))
        assertEquals(listOf(-1), preloadAddressOnlyOffsets(false, null, intentOnly = true))
        assertEquals(listOf(-1), preloadWindowOffsets(false, EpisodeSwitchDirection.Backward, intentOnly = true))
        assertEquals(listOf(1), preloadAddressOnlyOffsets(false, EpisodeSwitchDirection.Backward, intentOnly = true))
        // Without the switch: the window and the episode before; UHD only the next one, no warm-up.
        assertEquals(listOf(1, -1), preloadWindowOffsets(false, EpisodeSwitchDirection.Backward, intentOnly = false))
        assertEquals(listOf(1), preloadWindowOffsets(true, EpisodeSwitchDirection.Backward, intentOnly = true))
        assertEquals(emptyList<Int>(), preloadAddressOnlyOffsets(true, null, intentOnly = true))
    }

    @Test
    fun aResolveOfAnEpisodeIsJoinedOrReplaced() = runBlocking {
        val source = ResolvedPlaySource(
            qualityOptions = listOf(ResolvedQualityOption(quality = VideoQuality("720p"), playUrl = "http://127.0.0.1/2.wav")),
            selectedQualityIndex = 0,
            currentPlayable = Playable.Remote("http://127.0.0.1/2.wav", emptyMap()),
        )
        val flights = AdjacentResolveFlights()
        val first = CompletableDeferred<Either<PlaybackError, ResolvedPlaySource>>()
        assertSame(first, flights.launch("2:第2集", join = true) { first })
        // Joined while it runs.
        assertSame(first, flights.launch("2:第2集", join = true) { error("not started") })
        // A refetch replaces it, and the one it replaced is cancelled.
        val second = CompletableDeferred<Either<PlaybackError, ResolvedPlaySource>>()
        assertSame(second, flights.launch("2:第2集", join = false) { second })
        assertTrue(first.isCancelled)
        second.complete(source.right())
        assertTrue(flights.await("2:第2集"))
        assertFalse(flights.await("3:第3集"))
        flights.invalidateAll()
        assertFalse(flights.await("2:第2集"))
    }
}
