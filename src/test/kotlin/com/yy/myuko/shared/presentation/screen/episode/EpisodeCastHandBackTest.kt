/*
 * Tests the episode page's hand-back from a cast session and its gate on episode taps, using a
 * stub TV and a stub entitlement repository that each answer by call name and fail on any other
 * name. The first test pauses the local player and connects the CastPlaybackSession held in Koin.
 * It waits until the session's snapshot shows the TV at 42 s, then disconnects from the page and
 * expects the phone to play from there. The second test loads without playing and checks that a
 * tap is kept as a pending request. The third checks the resume-decision functions on their own.
 */
package com.yy.myuko.shared.presentation.screen.episode

import arrow.core.left
import arrow.core.right
import com.yy.myuko.feature.cast.ssdp.DeviceInfo
import com.yy.myuko.feature.cast.ssdp.Endpoints
import com.yy.myuko.feature.cast.upnp.PlaybackProgress
import com.yy.myuko.feature.cast.upnp.TransportState
import com.yy.myuko.feature.cast.upnp.UpnpResult
import com.yy.myuko.shared.domain.cast.CastDeviceController
import com.yy.myuko.shared.domain.cast.CastDeviceQueryResult
import com.yy.myuko.shared.domain.cast.CastEntitlement
import com.yy.myuko.shared.domain.cast.CastEntitlementRepository
import com.yy.myuko.shared.domain.cast.CastMedia
import com.yy.myuko.shared.domain.cast.CastPlaybackQueue
import com.yy.myuko.shared.domain.cast.CastPlaybackReturn
import com.yy.myuko.shared.domain.cast.CastPlaybackSession
import com.yy.myuko.shared.domain.cast.CastSessionState
import com.yy.myuko.shared.domain.cast.CastTargetMedia
import com.yy.myuko.shared.domain.cast.error.CastError
import com.yy.myuko.shared.domain.playback.model.PlayCatalog
import com.yy.myuko.shared.domain.playback.model.VideoQuality
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.koin.core.context.GlobalContext
import org.openani.mediamp.PlaybackState as MediampPlaybackState

/** The phone takes playback back from the TV, and the page's episode taps go through its play gates. */
class EpisodeCastHandBackTest : EpisodeViewModelTestGraph() {
    /**
     * Only the id, the name and a loopback description URL carry values; the first test hands this
     * device to connect.
     */
    private val device = DeviceInfo("uuid:tv", "客厅电视", "", "", "", Endpoints(), "http://127.0.0.1/tv.xml")

    /** A TV that plays what it is given and reports 0:42 of a one-minute episode. */
    override val tv: CastDeviceController = answering { name ->
        when (name) {
            "target" -> CastTargetMedia(url, "audio/wav")
            "load", "stop" -> UpnpResult.Success(Unit)
            "volume" -> CastDeviceQueryResult.NoData
            "transportState" -> CastDeviceQueryResult.Available(TransportState.Playing)
            "position" -> CastDeviceQueryResult.Available(PlaybackProgress(positionSeconds = 42, durationSeconds = 60))
            else -> error("not used: $name")
        }
    }

    /**
     * Grants unlimited VIP casting so connect can succeed; the heartbeat answers with a Left of
     * EntitlementUnknown, and the first test still expects a playing Connected snapshot with that
     * answer.
     */
    override val castEntitlements: CastEntitlementRepository = answering { name ->
        when (name) {
            "entitlement" -> CastEntitlement(
                canCast = true, unlimited = true, dailyLimit = 0, usedToday = 0, remainToday = 0, isVip = true,
                vipLevelName = "", action = "", watchAdAvailable = false, adTaskCode = "", adRewardMinutes = 0, adDailyLimit = 0,
            ).right()
            "heartbeat" -> CastError.EntitlementUnknown.left()
            else -> error("not used: $name")
        }
    }

    @Test
    fun endingTheCastOnThePageResumesThePhoneWhereTheTvWas() = runBlocking {
        val vm = EpisodeViewModel()
        playFirstEpisode(vm)
        // Captured once, so the final assertions watch the same player instance the page resumes.
        val player = vm.activePlayer.value
        // The phone holds still while the TV plays.
        player.pause()
        // Taken from the global Koin context, so the test drives the session instance the graph
        // registered.
        val session = GlobalContext.get().get<CastPlaybackSession>()
        // Describes v1 episode 1 at 720p with 60 000 ms, the same one minute the stub TV reports.
        val queue = CastPlaybackQueue(
            videoId = "v1", videoTitle = "片名", playCatalog = PlayCatalog("v1", emptyList()), playerCode = "line1",
            episodeName = "第1集", episodeNum = 1, quality = VideoQuality("720p"), durationMillis = 60_000L,
        )
        assertTrue(session.connect(device, session.prepare(CastMedia(url), queue)).isRight())
        // The stub's positionSeconds = 42 appears in the snapshot as 42 × 1000 = 42 000 ms; the
        // timeout fails the test rather than hanging it.
        withTimeout(10_000L) {
            session.snapshot.first { snapshot ->
                (snapshot.state as? CastSessionState.Connected)?.playback?.let { it.isPlaying && it.positionMillis == 42_000L } == true
            }
        }
        // Still paused here, so the PLAYING awaited below can only come from the disconnect.
        assertEquals(MediampPlaybackState.PAUSED, player.playbackState.value)

        vm.onAction(EpisodeAction.DisconnectCast)

        withTimeout(10_000L) { player.playbackState.first { it == MediampPlaybackState.PLAYING } }
        // Equals the TV's last 42 000 ms, not the phone's own paused position.
        assertEquals(42_000L, player.currentPositionMillis.value)
        // No return is left stored for v1 once the page has handed playback back.
        assertEquals(null, session.peekPlaybackReturn("v1"))
    }

    @Test
    fun tapOnTheChosenEpisodeBeforeTheAdGateWaitsForIt() = runBlocking {
        val vm = EpisodeViewModel()
        vm.onAction(EpisodeAction.Load("v1"))
        withTimeout(10_000L) {
            vm.state.first { state ->
                val active = state as? EpisodeState.Active
                val idle = active?.playback as? PlaybackState.Idle
                // Waits for a loaded catalog and an Idle state with a non-provisional selection,
                // so the tap below targets the confirmed episode.
                active?.playCatalog is PlayCatalogState.Success && idle?.selection != null && !idle.provisionalSelection
            }
        }

        assertEquals(false, (vm.state.value as EpisodeState.Active).pendingPlayRequest)

        // Taps episode 1, the episode that is already selected.
        vm.onAction(EpisodeAction.SelectEpisode("第1集", 1))

        // The detail's interstitial never ends here, so the tap is kept as the page's play request.
        val active = withTimeout(10_000L) { vm.state.first { (it as? EpisodeState.Active)?.pendingPlayRequest == true } } as EpisodeState.Active
        // Gives the page 200 ms to start playback; if it is still Idle afterwards, the tap was
        // held rather than played.
        delay(200L)
        assertTrue((vm.state.value as EpisodeState.Active).playback is PlaybackState.Idle)
        assertEquals(1, active.playback.selection?.episodeNum)
    }

    @Test
    fun aReturnOfTheSameEpisodeResumesAtTheTvPositionAnotherSelectsItsEpisode() {
        val selection = EpisodeSelection("line1", "第1集", 1)
        fun tvAt(name: String, num: Int, playing: Boolean) =
            CastPlaybackReturn("v1", name, num, 42_000L, null, null, resumePlaying = playing)

        // With no return from the TV, the phone resumes whatever it had.
        assertEquals(CastLocalPlaybackResumeDecision.ResumeCurrent, decideCastLocalPlaybackResume(null, selection))
        // Same name and number: resume at the TV's 42 000 ms, carrying resumePlaying = false as
        // the second argument.
        assertEquals(CastLocalPlaybackResumeDecision.ResumeAt(42_000L, false), decideCastLocalPlaybackResume(tvAt("第1集", 1, false), selection))
        // Another episode: select it by name and number, and the TV's position is not used.
        assertEquals(CastLocalPlaybackResumeDecision.SelectEpisode("第2集", 2), decideCastLocalPlaybackResume(tvAt("第2集", 2, true), selection))
        // Only a hand-back from the TV resumes the phone while a TV is still connected.
        assertTrue(holdsLocalResumeWhileCasting(true, CastLocalPlaybackResumeDecision.ResumeCurrent))
        // ResumeAt is not held while casting (false), but ResumeCurrent is held (true above).
        assertEquals(false, holdsLocalResumeWhileCasting(true, CastLocalPlaybackResumeDecision.ResumeAt(42_000L, true)))
    }
}
