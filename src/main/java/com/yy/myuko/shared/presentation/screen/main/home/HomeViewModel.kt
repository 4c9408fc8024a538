package com.yy.myuko.shared.presentation.screen.main.home

import com.yy.myuko.component.ktor.addressing.rdic.RdicFirstScreenGate
import com.yy.myuko.core.ui.foundation.viewmodel.StateMachineMviViewModel
import com.yy.myuko.shared.domain.ad.AdSignatureWaitCapConfigRepository
import com.yy.myuko.shared.domain.ad.AdSlotDisabledMemoConfigRepository
import com.yy.myuko.shared.domain.ad.AdSlotVipExemption
import com.yy.myuko.shared.domain.cast.CastPlaybackSession
import com.yy.myuko.shared.domain.cast.CastResumeRecord
import com.yy.myuko.shared.presentation.common.ReconnectRefreshPolicy
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.koin.core.component.KoinComponent
import kotlin.time.TimeSource

class HomeViewModel(
    private val noticeFirstScreenWaitMillis: Long = 0L,
    private val noticeLateDeferMillis: Long = 0L,
    private val reconnectBackoffMillis: List<Long>? = null,
    private val reconnectVisibleRetryMillis: List<Long>? = null,
    private val categoriesRetryBackoffMillis: List<Long>? = null,
    private val noticeRetryBackoffMillis: List<Long>? = null,
    private val noticeFirstCheckGateMillis: Long = 0L,
    private val contentRetryBackoffMillis: List<Long>? = null,
    private val contentTimeoutRetryBackoffMillis: List<Long>? = null,
    private val contentErrorSettleReloadMillis: Long = 0L,
    private val coroutineDispatcher: CoroutineDispatcher = Dispatchers.Default,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val transportRecoveryCount: StateFlow<Long>? = null,
    private val transportDown: StateFlow<Boolean>? = null,
    private val coreFirstReadyCount: StateFlow<Long>? = null,
    // Opens the first-screen gate once the first home content response arrives.
    private val onFirstContentResponse: () -> Unit = {
        RdicFirstScreenGate.process.open("home_content_response")
    },
    private val cachePurges: Flow<String>? = null,
    private val continueWatchingPrompt: ContinueWatchingPromptSession? = null,
    private val loadContentOnStart: Boolean = true,
    private val homeAwayRefreshMillis: Long = 0L,
    private val firstFrameSeeder: HomeFirstFrameSeeder? = null,
    private val snapshotSeedWaitMillis: Long = 0L,
) : StateMachineMviViewModel<HomeState, HomeAction, HomeEffect>(),
    KoinComponent {

    private var adFreeIncentiveJob: Job? = null
    private var castSessionCache: CastPlaybackSession? = null
    private var castSessionResolved = false
    private var categoriesRefreshJob: Job? = null
    private var firstContentRenderLogged = false
    // Volatile makes a write from one thread visible to reads on another. It does not make
    // read-then-write sequences atomic.
    @Volatile
    private var firstLoadTimedOut = false
    private var firstScreenContentSeen = false
    private var firstScreenStartMark: TimeSource.Monotonic.ValueTimeMark? = null
    private var neighbourPrefetchJob: Job? = null
    private var noticeYieldRecordJob: Job? = null
    private var seededBaselineOnly = false
    private var seededFromSnapshot = false
    private var snapshotSeedResolved = false
    private var startupPrefetchJob: Job? = null
    private var tabSnapshotWarmupJob: Job? = null
    private var tabsSnapshotJob: Job? = null
    private var vipRedeemQuotaJob: Job? = null
    private var vipRewardJob: Job? = null
    private var nextVisibleTrigger: ReconnectRefreshPolicy.Trigger? = null

    private val castSessionLock = Mutex()

    // Resolved on first access and then kept, null included, when no binding is registered.
    private val adSlotVipExemption: AdSlotVipExemption? by lazy {
        getKoin().getOrNull<AdSlotVipExemption>()
    }
    private val adSlotDisabledMemoConfig: AdSlotDisabledMemoConfigRepository? by lazy {
        getKoin().getOrNull<AdSlotDisabledMemoConfigRepository>()
    }
    private val adSignatureWaitCapConfig: AdSignatureWaitCapConfigRepository? by lazy {
        getKoin().getOrNull<AdSignatureWaitCapConfigRepository>()
    }

    /**
     * Seeds the first frame from a stored snapshot: the recommend tab goes first, every
     * tab starts idle, and the recommend content is shown at once while it refreshes.
     */
    private fun applySnapshotSeed(
        state: HomeState,
        seed: HomeFirstFrameSeeder.Seed,
        owner: String = currentSnapshotOwner(),
    ): HomeState {
        val tabs = seed.tabs
        val recommend = seed.recommend
        // A snapshot seed is never baseline-only. Both flags are set before the new state is
        // returned.
        seededFromSnapshot = true
        seededBaselineOnly = false
        // The recommend tab is prepended, so selectedTabIndex 0 always points at it. For example,
        // 3 stored tabs give 4 categories.
        val categories = listOf(recommendChannelTab()) + tabs
        logger.i { "home_snapshot seed tabs=${tabs.size} recommend=true" }
        val loaded = CategoriesLoadState.Loaded(categories, false)
        // The "99" map is added last, so its Refreshing entry replaces any Idle entry under that
        // same key.
        return state.copy(
            selectedTabIndex = 0,
            categoriesLoadState = loaded,
            categoryContents = categories.associate { it.id to CategoryContentState.Idle } +
                mapOf("99" to CategoryContentState.Content.Refreshing(recommend)),
            snapshotOwner = owner,
        )
    }

    private suspend fun awaitCurrentCategoryLoaded() {
        // Suspends until a collected state has Loaded categories. It has no timeout of its own.
        state.first { it.categoriesLoadState is CategoriesLoadState.Loaded }
    }

    /** Emits the cast session's pending cold-start resume records, if a session is bound. */
    private fun castPendingColdStartResume(): Flow<CastResumeRecord?> =
        flow {
            // Without a session the flow completes without emitting anything.
            val session = castPlaybackSession() ?: return@flow
            emitAll(session.pendingColdStartResume)
        }

    /** Resolves the cast session from Koin once and caches the result, a missing one included. */
    private suspend fun castPlaybackSession(): CastPlaybackSession? = castSessionLock.withLock {
        // The separate resolved flag lets a null lookup count as resolved too, so a missing
        // session is not looked up again. The lock makes concurrent first callers share one
        // lookup.
        if (!castSessionResolved) {
            // The Koin lookup runs on coroutineDispatcher, not the caller's dispatcher.
            castSessionCache = withContext(coroutineDispatcher) {
                getKoin().getOrNull<CastPlaybackSession>()
            }
            castSessionResolved = true
        }
        castSessionCache
    }

}
