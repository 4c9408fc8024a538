/*
 * Checks small episode-screen rules on plain objects, without the view model or any injection.
 * Each test builds one rule holder, feeds it inputs in order and asserts the result after each
 * step. The sleep-timer tests read time through a clock lambda. That lambda is either the
 * coroutine test scheduler's virtual `currentTime`, moved by `advanceTimeBy`, or a local variable
 * the test sets by hand, so no test waits in real time.
 */
package com.yy.myuko.shared.presentation.screen.episode

import com.yy.myuko.feature.videoplayer.ui.AlwaysOnRequester
import com.yy.myuko.feature.videoplayer.ui.ControllerVisibility
import com.yy.myuko.feature.videoplayer.ui.PlayerControllerState
import com.yy.myuko.shared.domain.danmaku.error.DanmakuBlockedWordsError
import com.yy.myuko.shared.domain.danmaku.model.DanmakuBlockedWordsMutation
import com.yy.myuko.shared.domain.danmaku.usecase.UpdateDanmakuBlockedWordsUseCase
import com.yy.myuko.shared.presentation.screen.episode.danmaku.host.DanmakuCoverGate
import com.yy.myuko.shared.presentation.screen.episode.layout.narrowfull.VerticalPagerEpisodeSync
import com.yy.myuko.shared.presentation.screen.episode.layout.narrowfull.panel.SleepTimerOption
import com.yy.myuko.shared.presentation.screen.episode.network.AndroidNetworkTransport
import com.yy.myuko.shared.presentation.screen.episode.network.AndroidPlayerNetworkInputs
import com.yy.myuko.shared.presentation.screen.episode.network.AndroidPlayerNetworkType
import com.yy.myuko.shared.presentation.screen.episode.network.resolveAndroidPlayerNetworkState
import com.yy.myuko.shared.presentation.screen.episode.sleeptimer.SleepTimerController
import com.yy.myuko.shared.presentation.screen.episode.statemachine.danmaku.DanmakuState
import com.yy.myuko.shared.presentation.screen.episode.statemachine.pip.PipState
import com.yy.myuko.shared.presentation.screen.episode.statemachine.pip.mergePipChildState
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.currentTime
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

@OptIn(ExperimentalCoroutinesApi::class)
class EpisodeUiRulesTest {
    @Test
    fun blockingOverlayPinsTheControllerUntilReleased() {
        // A fresh controller per test, so no visibility state carries over from another test.
        val controller = PlayerControllerState()
        val requester = AlwaysOnRequester(controller, "blockingOverlay")
        // While the request is held, the asserts below expect the controller to stay `Visible`
        // even after `toggleFullVisible()`.
        requester.request()
        controller.toggleFullVisible()
        assertEquals(ControllerVisibility.Visible, controller.visibility)
        // After `release()`, `hide()` takes effect again and the controller becomes `Invisible`.
        requester.release()
        controller.hide()
        assertEquals(ControllerVisibility.Invisible, controller.visibility)
    }

    @Test
    fun sleepTimerCountsDownToItsDeadlineAndEndOfEpisodeStopsAtTheFinish() = runTest {
        // The timer's clock is the scheduler's virtual time, so its countdown follows
        // `advanceTimeBy` and not the wall clock.
        val timer = SleepTimerController(backgroundScope) { currentTime }
        var reached: Long? = null
        // `first()` ends this collector after one deadline event, and `reached` stays null unless
        // that event arrives.
        backgroundScope.launch { reached = timer.deadlineReached.first().overdueMs }
        timer.select(SleepTimerOption.Minutes15)
        advanceTimeBy(60_000L)
        // `advanceTimeBy` runs only tasks due strictly before the new time, so `runCurrent` is
        // needed to run the tick due at exactly 60 000 ms. After it, 15:00 less one minute reads
        // "14:00".
        runCurrent()
        assertEquals("14:00", timer.state.value.entryText)
        // Time moves from 60 000 to 960 000 ms, past the 900 000 ms deadline. The expected overdue
        // of 0 means the deadline is reported exactly when it is due.
        advanceTimeBy(15 * 60_000L)
        assertEquals(0L, reached)
        assertEquals(SleepTimerOption.Off, timer.state.value.option)
        // "播完当前集" only acts when the episode ends, and then the timer is off again.
        timer.select(SleepTimerOption.EndOfEpisode)
        // The first finish with the end-of-episode option set returns true. The second returns
        // false because the timer has gone back to `Off`.
        assertTrue(timer.onEpisodeFinished(isLastEpisode = false))
        assertFalse(timer.onEpisodeFinished(isLastEpisode = false))
    }

    @Test
    fun sleepTimerRefreshReportsADeadlinePassedWhileAway() = runTest {
        var now = 0L
        // The clock reads `now`, so the test moves time by assignment and `refresh()` is what
        // makes the timer look at the clock.
        val timer = SleepTimerController(backgroundScope) { now }
        timer.startCustom(10_000L)
        now = 4_000L
        // At 4 000 ms of a 10 000 ms timer, the deadline has not passed.
        assertFalse(timer.refresh())
        now = 12_000L
        // At 12 000 ms the deadline has passed, so `refresh()` returns true and the entry text is
        // cleared to null.
        assertTrue(timer.refresh())
        assertNull(timer.state.value.entryText)
    }

    @Test
    fun coverGateReleasesAfterPlaybackMovesOnAndRestartsOnSeekBack() {
        // The gate reports a release once playback has moved at least 1 500 ms past its baseline
        // position.
        val gate = DanmakuCoverGate(releaseAfterMs = 1_500L)
        assertFalse(gate.shouldReleaseFallback(10_000L))
        // 11 000 is only 1 000 ms past the 10 000 baseline.
        assertFalse(gate.shouldReleaseFallback(11_000L))
        // A seek back becomes the new baseline.
        assertFalse(gate.shouldReleaseFallback(2_000L))
        assertFalse(gate.shouldReleaseFallback(3_000L))
        // 3 500 − 2 000 = 1 500, so the gate releases at exactly the threshold.
        assertTrue(gate.shouldReleaseFallback(3_500L))
    }

    @Test
    fun pagerSyncReportsOnlyUserSettlesAwayFromTheTarget() {
        val sync = VerticalPagerEpisodeSync(initialTarget = 0)
        // Moving the target from page 0 to 3 starts a programmatic sync.
        sync.onTargetChanged(3, currentPage = 0)
        assertTrue(sync.isSyncing())
        // A settle on page 1 during that sync is not reported.
        assertFalse(sync.shouldReportSettledPage(1))
        sync.onScrollFinished(3)
        // Once the scroll has finished on 3, a settle on the target itself is still not reported.
        // Only a settle on another page, 4 here, counts as the user's.
        assertFalse(sync.shouldReportSettledPage(3))
        assertTrue(sync.shouldReportSettledPage(4))
    }

    @Test
    fun cellularGenerationCountsOnlyForTheBoundDataSubscription() {
        // Permission granted and the default data subscription equal to the radio's subscription
        // (both 2) is the case in which the 5G generation is kept.
        val cellular = AndroidPlayerNetworkInputs(
            transport = AndroidNetworkTransport.Cellular,
            hasReadPhoneStatePermission = true,
            defaultDataSubscriptionId = 2,
            radioSubscriptionId = 2,
            cellularType = AndroidPlayerNetworkType.Cellular5G,
        )
        // The expected result keeps `Cellular5G` and watches subscription 2.
        val bound = resolveAndroidPlayerNetworkState(cellular)
        assertEquals(AndroidPlayerNetworkType.Cellular5G, bound.type)
        assertEquals(2, bound.dataSubscriptionId)
        // Without the phone-state permission no subscription is watched and the type stays generic.
        val noPermission = resolveAndroidPlayerNetworkState(cellular.copy(hasReadPhoneStatePermission = false))
        assertEquals(AndroidPlayerNetworkType.Cellular, noPermission.type)
        assertNull(noPermission.dataSubscriptionId)
        // With no transport, the type resolves to `Offline`. The other inputs are left at their
        // defaults here.
        assertEquals(
            AndroidPlayerNetworkType.Offline,
            resolveAndroidPlayerNetworkState(AndroidPlayerNetworkInputs(transport = AndroidNetworkTransport.None)).type,
        )
    }

    @Test
    fun blockedWordsAddUpToTheGivenLimitAndRemoveDropsTheWord() {
        val update = UpdateDanmakuBlockedWordsUseCase()
        // The word is trimmed before it is stored, so " spoiler " is added as "spoiler". The
        // result also reports the word it added.
        val added = update(listOf("abc"), DanmakuBlockedWordsMutation.Add(" spoiler ", maxWords = 2)).getOrNull()
        assertEquals(listOf("abc", "spoiler"), added?.blockedWords)
        assertEquals("spoiler", added?.addedWord)
        // Two words against a limit of 2 means the add is refused with `LimitReached` carrying
        // that limit.
        assertEquals(
            DanmakuBlockedWordsError.LimitReached(2),
            update(listOf("a", "b"), DanmakuBlockedWordsMutation.Add("c", maxWords = 2)).leftOrNull(),
        )
        // "ABC" counts as a duplicate of "abc", so the comparison ignores case.
        assertEquals(DanmakuBlockedWordsError.Duplicate, update(listOf("abc"), DanmakuBlockedWordsMutation.Add("ABC")).leftOrNull())
        // A removal returns the list without the word, and its `addedWord` is null.
        val removed = update(listOf("a", "b"), DanmakuBlockedWordsMutation.Remove("a")).getOrNull()
        assertEquals(listOf("b"), removed?.blockedWords)
        assertNull(removed?.addedWord)
    }

    @Test
    fun leavingPipRestoresTheScreenModeItWasEnteredFrom() {
        val before = EpisodeState.Active(
            videoId = "v1",
            screenMode = ScreenMode.NarrowFull,
            danmaku = DanmakuState(),
            pip = PipState(),
        )
        // Entering PiP from `NarrowFull`.
        val inPip = mergePipChildState(before, PipState(isInPictureInPictureMode = true))
        // The screen mode is changed to `NarrowNormal` while in PiP, then PiP ends. The assert
        // expects the mode saved on entry, `NarrowFull`, to come back.
        val left = mergePipChildState(inPip.copy(screenMode = ScreenMode.NarrowNormal), PipState())
        assertEquals(ScreenMode.NarrowFull, left.screenMode)
    }
}
