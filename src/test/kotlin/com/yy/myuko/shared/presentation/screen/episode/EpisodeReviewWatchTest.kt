package com.yy.myuko.shared.presentation.screen.episode

import com.yy.myuko.shared.domain.review.InMemoryReviewWatchProgressStore
import com.yy.myuko.shared.domain.review.ReviewWatchProgressStore
import com.yy.myuko.shared.presentation.screen.episode.review.ReviewWatchGate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.TestCoroutineScheduler
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import kotlinx.coroutines.test.setMain
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.koin.core.context.loadKoinModules
import org.koin.dsl.module

/** Time spent playing an episode counts toward unlocking the video's review. */
@OptIn(ExperimentalCoroutinesApi::class)
class EpisodeReviewWatchTest : EpisodeViewModelTestGraph() {
    /** The page's ticks run on the main dispatcher's virtual clock; the test moves it on. */
    private val scheduler = TestCoroutineScheduler()

    @Before
    fun mainOnVirtualClock() {
        Dispatchers.setMain(UnconfinedTestDispatcher(scheduler))
    }

    @Test
    fun playedTimeIsCreditedToTheReviewWatchGateOncePaused() = runBlocking {
        val store = InMemoryReviewWatchProgressStore()
        loadKoinModules(module { single<ReviewWatchProgressStore> { store } })
        val vm = EpisodeViewModel()
        playFirstEpisode(vm)
        // The first tick starts the clock; 1.5 s of play later the episode pauses, and the next tick credits the second played.
        scheduler.advanceTimeBy(AUTO_QUALITY_TICK_MS + 1)
        delay(1_500L)
        (vm.activePlayer.value as RecordingPlayer).pause()
        scheduler.advanceTimeBy(AUTO_QUALITY_TICK_MS)

        assertEquals(1L, withTimeout(5_000L) { store.observe("v1").first { it.watchedSeconds > 0 } }.watchedSeconds)
    }

    @Test
    fun aGateWithNoRequirementReadsAsNoWatchedMinutes() {
        assertEquals(0, ReviewWatchGate(requiredSeconds = -1L, watchedSeconds = 120L, unlockedMark = false).watchedMinutes)
    }
}
