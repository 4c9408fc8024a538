/*
 * Checks the actions that read the episode page again. Tests change the graph's stub values
 * (seasons, reviewSummary, engagementCounts, catalogFailure) after loading, send an action, and
 * wait through awaitActive until the state shows the new value. The network test puts Main on a
 * virtual-clock test dispatcher and uses a fake monitor with a settable isOnline. The retry test
 * uses a recommendations call that fails once and then suspends forever.
 */
package com.yy.myuko.shared.presentation.screen.episode

import arrow.core.Either
import arrow.core.left
import com.yy.myuko.business.base.error.DomainError
import com.yy.myuko.shared.domain.download.DownloadNetworkMonitor
import com.yy.myuko.shared.domain.engagement.model.EngagementCount
import com.yy.myuko.shared.domain.home.model.RecommendationResult
import com.yy.myuko.shared.domain.home.repository.HomeRepository
import com.yy.myuko.shared.domain.home.usecase.GetRecommendationsUseCase
import com.yy.myuko.shared.domain.playback.error.PlaybackError
import com.yy.myuko.shared.domain.review.model.ReviewSummary
import com.yy.myuko.shared.domain.video.model.VideoSeason
import com.yy.myuko.shared.presentation.screen.episode.statemachine.detailPullRefreshActionOrNull
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.TestCoroutineScheduler
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import kotlinx.coroutines.test.setMain
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Test
import org.koin.core.context.loadKoinModules
import org.koin.dsl.module

/** The season tabs open another season; a submitted review, a pull, 重试 and the network's return read the page again; a covered page holds what starts. */
@OptIn(ExperimentalCoroutinesApi::class)
class EpisodePageReloadTest : EpisodeViewModelTestGraph() {
    /**
     * Non-Active states never match; the cast is sound because first returns only a matching
     * state.
     */
    private suspend fun EpisodeViewModel.awaitActive(predicate: (EpisodeState.Active) -> Boolean): EpisodeState.Active =
        withTimeout(10_000L) { state.first { (it as? EpisodeState.Active)?.let(predicate) == true } } as EpisodeState.Active

    private suspend fun loaded(vm: EpisodeViewModel): EpisodeState.Active {
        vm.onAction(EpisodeAction.Load("v1"))
        // Returns once both the detail and the play catalog have succeeded.
        return vm.awaitActive { it.videoDetail is VideoDetailState.Success && it.playCatalog is PlayCatalogState.Success }
    }

    @Test
    fun tapOnAnotherSeasonOpensItsFirstEpisodePlaying() = runBlocking {
        // Two seasons, v1 and v2, each with two episodes.
        seasons = listOf("v1", "v2").map { VideoSeason(it, it, null, "", "", 2, 2, true, false) }
        val vm = EpisodeViewModel()
        playFirstEpisode(vm)

        vm.onAction(EpisodeAction.SelectSeason("v2"))

        // Waits for v2 with a selection; its first episode must be chosen, with autoplay on.
        val second = vm.awaitActive { it.videoId == "v2" && it.selection != null }
        assertEquals(true, second.isAutoPlayEnabled)
        assertEquals(1, second.selection?.episodeNum)
    }

    @Test
    fun submittedReviewShowsTheNewScore() = runBlocking {
        val vm = EpisodeViewModel()
        loaded(vm)
        // Changed after loading, so only the refresh can bring in the count of 3.
        reviewSummary = ReviewSummary(score = 8.0, ratingCount = 3)

        vm.onAction(EpisodeAction.RefreshReview)

        // ratingCount = 3 shows up as scoreCount 3L.
        vm.awaitActive { it.videoDetailData?.scoreCount == 3L }
        Unit
    }

    @Test
    fun pullToRefreshReadsTheCountsAgain() = runBlocking {
        val vm = EpisodeViewModel()
        val page = loaded(vm)
        engagementCounts = EngagementCount("v1", likeCount = 5, favoriteCount = 2)

        // A loaded page must offer a pull action; a null here fails the test at !!.
        vm.onAction(page.detailPullRefreshActionOrNull()!!)

        vm.awaitActive { it.likeState.likeCount == 5 && it.favoriteState.favoriteCount == 2 }
        Unit
    }

    @Test
    fun playListThatFailedOfflineLoadsOnceOnlineAgain() = runBlocking {
        // The page's wait for a steady network runs on the main dispatcher's virtual clock; the test moves it on.
        val scheduler = TestCoroutineScheduler()
        // Main must use the test scheduler for advanceTimeBy below to move the page's wait
        // forward.
        Dispatchers.setMain(UnconfinedTestDispatcher(scheduler))
        val online = MutableStateFlow(true)
        loadKoinModules(module {
            single<DownloadNetworkMonitor> {
                object : DownloadNetworkMonitor {
                    override val isOnline = online
                    override val defaultNetworkSwitches = emptyFlow<Unit>()
                    override fun onAppForeground() = Unit
                    override fun close() = Unit
                }
            }
        })
        // The first catalog load fails as offline.
        catalogFailure = PlaybackError.Load.PlayersFailed("offline", offline = true)
        val vm = EpisodeViewModel()
        vm.onAction(EpisodeAction.Load("v1"))
        vm.awaitActive { it.playCatalog is PlayCatalogState.Error }

        // Going false and then true makes a real offline-to-online change; the failure is cleared
        // in between, so the next load succeeds.
        online.value = false
        catalogFailure = null
        online.value = true
        // Moves the virtual clock by 1 000 ms without waiting in real time.
        scheduler.advanceTimeBy(1_000L)

        vm.awaitActive { it.playCatalog is PlayCatalogState.Success }
        Unit
    }

    @Test
    fun retryTakesTheFailedRecommendationsIntoTheirReload() = runBlocking {
        // The first load fails; the reload waits (the page's clock stands still, so no automatic retry comes between).
        val calls = AtomicInteger()
        // Typed Nothing and never completed, so the second call only suspends.
        val reload = CompletableDeferred<Nothing>()
        // Every HomeRepository member but getRecommendations fails if it is called.
        val home = object : HomeRepository by answering<HomeRepository>({ name -> error("not used: $name") }) {
            override suspend fun getRecommendations(categoryId: String, page: Int, pageSize: Int): Either<DomainError, RecommendationResult> =
                if (calls.incrementAndGet() == 1) DomainError.Network.DNS().left() else reload.await()
        }
        loadKoinModules(module { single { GetRecommendationsUseCase(home) } })
        val vm = EpisodeViewModel()
        loaded(vm)
        vm.awaitActive { it.recommendationsLoadFailed }

        vm.onAction(EpisodeAction.RetryLoad)

        // The flag clears while the second call is still suspended, so the retry clears it as the
        // reload starts, not when the reload succeeds.
        vm.awaitActive { !it.recommendationsLoadFailed }
        Unit
    }

    @Test
    fun playbackThatStartsWhileThePageIsCoveredIsHeld() = runBlocking {
        // The covered-screen action is the trigger handed to secondEpisodeHeldAfter.
        secondEpisodeHeldAfter(EpisodeViewModel(), EpisodeAction.ChangeScreenActive(false))
        Unit
    }
}
