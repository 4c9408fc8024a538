package com.yy.myuko.shared.presentation.screen.main.home

import com.freeletics.flowredux2.FlowReduxBuilder
import com.freeletics.flowredux2.FlowReduxStateMachineFactory
import com.yy.myuko.core.ui.foundation.viewmodel.StateMachineMviViewModel
import com.yy.myuko.shared.presentation.screen.episode.WatchAdVipBannerDecisionCache
import kotlinx.atomicfu.AtomicBoolean
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import org.koin.core.component.KoinComponent
import kotlin.time.TimeSource

class HomeViewModel : StateMachineMviViewModel<HomeState, HomeAction, HomeEffect>(), KoinComponent {
    internal var categoriesRefreshJob: Job? = null
    private var firstScreenStartMark: TimeSource.Monotonic.ValueTimeMark? = null
    private var seededBaselineOnly: Boolean = false
    private var seededFromSnapshot: Boolean = false
    internal val categoriesRetryBackoffMillis: List<Long>
    internal val coroutineDispatcher: CoroutineDispatcher
    internal val homeInterstitialSeenOnScreen: AtomicBoolean
    internal val firstScreenTrace: HomeFirstScreenTrace
    private val prefetchScope: CoroutineScope
    override val initialize: (FlowReduxStateMachineFactory<HomeState, HomeAction>) -> Unit
    override val spec: (FlowReduxBuilder<HomeState, HomeAction>) -> Unit

    private val watchAdVipBannerCache: WatchAdVipBannerDecisionCache? by lazy {
        // Null when no instance is registered in Koin; resolved on first access.
        getKoin().getOrNull<WatchAdVipBannerDecisionCache>()
    }

    /** Kicks off a background categories refresh once after the screen was seeded from a snapshot. */
    internal fun startSeededCategoriesRefresh() {
        if (!seededFromSnapshot) return
        // Cleared before the active-job check, so this runs at most once per seeding even when an
        // existing refresh causes an early return.
        seededFromSnapshot = false
        // Keeps an earlier start mark rather than restarting timing.
        if (firstScreenStartMark == null) {
            firstScreenStartMark = TimeSource.Monotonic.markNow()
        }
        firstScreenTrace.mark(HomeFirstScreenPoint.CategoriesResponseReceived, "result=snapshot")
        val categoriesRefreshJob = this.categoriesRefreshJob
        if (categoriesRefreshJob != null && categoriesRefreshJob.isActive) return
        // Backoff delays are passed only when the seed was baseline-only.
        refreshCategoriesInBackground(if (seededBaselineOnly) categoriesRetryBackoffMillis else emptyList())
    }

    /** Marks the home interstitial as seen once it shows up on screen within 60 seconds. */
    internal fun watchHomeInterstitialOnScreen(correlationId: String) {
        backgroundScope.launch(coroutineDispatcher) {
            val shownId = withTimeoutOrNull(60000L) {
                awaitHomeInterstitialShown(correlationId)
            }
            // A timeout yields null and leaves the seen flag unchanged.
            if (shownId == null) return@launch
            homeInterstitialSeenOnScreen.value = true
        }
    }

    /** Reveals each held-back target list whose key still shows the deferred list. */
    internal fun withDeferredContents(
        state: HomeState,
        deferred: Map<String, HomeListSettleGate.Deferred>,
    ): HomeState {
        var categoryContents = state.categoryContents
        for ((key, value) in deferred) {
            // A target is applied only if the key still holds exactly the list shown when it was
            // deferred; if that list changed since, the target is dropped.
            if (categoryContents[key] == value.shown) {
                categoryContents = categoryContents + (key to value.target)
            }
        }
        // Plus-ing a map builds a new one, so the reference is unchanged only when no key matched;
        // the same state object is then returned instead of a copy.
        if (categoryContents === state.categoryContents) return state
        return state.copy(categoryContents = categoryContents)
    }

    override val stateMachineDispatcher: CoroutineDispatcher
        get() = coroutineDispatcher

    override fun onCleared() {
        prefetchScope.cancel()
        super.onCleared()
    }
}
