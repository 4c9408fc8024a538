/*
 * Runs the home screen as a FlowRedux state machine. The first frame comes from a prewarmed or
 * stored snapshot; otherwise tabs come from cached categories and a background network refresh. A
 * per-category content sub-machine restarts each time the selected tab changes. Alongside, the
 * class gates popup notices: a time-capped first check, refetches on transport recovery, network
 * restore or a return to home, a custom popup pick, and interstitial and ad-free incentive specs.
 * Reducer callbacks and jobs in backgroundScope and the separate prefetchScope share mutable flags
 * and atomics; onCleared cancels prefetchScope.
 */
package com.yy.myuko.shared.presentation.screen.main.home

import arrow.core.Either
import arrow.core.left
import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState
import com.freeletics.flowredux2.ConditionBuilder
import com.freeletics.flowredux2.ExecutionPolicy
import com.freeletics.flowredux2.FlowReduxBuilder
import com.freeletics.flowredux2.FlowReduxStateMachineFactory
import com.freeletics.flowredux2.IdentityBuilder
import com.freeletics.flowredux2.initializeWith
import com.yy.myuko.business.base.error.GenericError
import com.yy.myuko.component.ktor.addressing.rdic.RdicCoreReadiness
import com.yy.myuko.component.ktor.addressing.rdic.RdicFirstScreenGate
import com.yy.myuko.component.ktor.addressing.rdic.RdicStartupConnectState
import com.yy.myuko.component.ktor.addressing.rdic.RdicTransportConnectState
import com.yy.myuko.core.ui.foundation.viewmodel.StateMachineMviViewModel
import com.yy.myuko.feature.ad.facade.AdClient
import com.yy.myuko.shared.data.cache.CachePolicy
import com.yy.myuko.shared.data.home.HomeExposureConfigRepository
import com.yy.myuko.shared.data.home.local.HomeFirstScreenSnapshots
import com.yy.myuko.shared.data.popup.CustomPopupSlot
import com.yy.myuko.shared.data.popup.PopupCandidate
import com.yy.myuko.shared.domain.ad.AdError
import com.yy.myuko.shared.domain.ad.AdRequest
import com.yy.myuko.shared.domain.ad.AdSignatureWaitCapConfigRepository
import com.yy.myuko.shared.domain.ad.AdSlotDisabledMemoConfigRepository
import com.yy.myuko.shared.domain.ad.AdSlotVipExemption
import com.yy.myuko.shared.domain.ad.AdSuccess
import com.yy.myuko.shared.domain.ad.AdvertisingState
import com.yy.myuko.shared.domain.auth.AuthRepository
import com.yy.myuko.shared.domain.auth.model.LoginState
import com.yy.myuko.shared.domain.welfare.model.AdTaskCode
import com.yy.myuko.shared.domain.cast.CastPlaybackSession
import com.yy.myuko.shared.domain.cast.CastResumeRecord
import com.yy.myuko.shared.domain.category.model.CategoriesResult
import com.yy.myuko.shared.domain.category.usecase.GetCachedCategoriesUseCase
import com.yy.myuko.shared.domain.category.usecase.GetCategoriesUseCase
import com.yy.myuko.shared.domain.common.retryWhileChannelDisconnected
import com.yy.myuko.shared.domain.download.DownloadNetworkMonitor
import com.yy.myuko.shared.domain.guide.usecase.GetGuidesUseCase
import com.yy.myuko.shared.domain.home.CategoryImagePrewarmer
import com.yy.myuko.shared.domain.home.usecase.GetCategoryContentUseCase
import com.yy.myuko.shared.domain.home.usecase.GetRecommendationsUseCase
import com.yy.myuko.shared.domain.membership.usecase.RefreshMembershipUseCase
import com.yy.myuko.shared.domain.notice.error.NoticeListError
import com.yy.myuko.shared.domain.notice.model.PopupNotice
import com.yy.myuko.shared.domain.notice.model.PopupNoticePlan
import com.yy.myuko.shared.domain.notice.usecase.GetPopupNoticesUseCase
import com.yy.myuko.shared.domain.notice.usecase.RememberPopupNoticesUseCase
import com.yy.myuko.shared.domain.notice.usecase.ReportPopupNoticesReadUseCase
import com.yy.myuko.shared.domain.notification.usecase.GetUnreadCountUseCase
import com.yy.myuko.shared.domain.playhistory.PlayHistoryRepository
import com.yy.myuko.shared.domain.welfare.usecase.GetTaskListUseCase
import com.yy.myuko.shared.presentation.ad.AdTaskOutcome
import com.yy.myuko.shared.presentation.ad.AdTaskRewardRunner
import com.yy.myuko.shared.presentation.ad.RewardedAdOverlay
import com.yy.myuko.shared.presentation.ad.TaskRewardSlotMemo
import com.yy.myuko.shared.presentation.ad.taskRewardWithheldFlow
import com.yy.myuko.shared.presentation.common.ReconnectRefreshPolicy
import com.yy.myuko.shared.presentation.component.adfree.AdFreeIncentiveOverlay
import com.yy.myuko.shared.presentation.screen.episode.WatchAdVipBannerDecisionCache
import com.yy.myuko.shared.presentation.screen.main.home.mapper.toUiModel
import com.yy.myuko.shared.presentation.screen.main.home.model.CategoryContentUiModel
import com.yy.myuko.shared.presentation.screen.main.home.model.CategoryUiModel
import kotlin.time.TimeSource
import kotlinx.atomicfu.AtomicBoolean
import kotlinx.atomicfu.AtomicRef
import kotlinx.atomicfu.atomic
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.IO
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import org.koin.core.component.inject

/**
 * Timings, backoff lists and outside signals are constructor parameters with defaults. The reducer
 * reads these values rather than the global objects directly. The three list-or-null reconnect
 * parameters fall back to ReconnectRefreshPolicy defaults. The other backoff lists fall back to
 * companion constants. A wait of 0 passed to withTimeoutOrNull gives up at once.
 */
class HomeViewModel(
    internal val noticeFirstScreenWaitMillis: Long = 0L,
    private val noticeLateDeferMillis: Long = 0L,
    private val reconnectBackoffMillis: List<Long>? = null,
    private val reconnectVisibleRetryMillis: List<Long>? = null,
    internal val categoriesRetryBackoffMillis: List<Long> = CATEGORIES_RETRY_BACKOFF_MS,
    private val noticeRetryBackoffMillis: List<Long> = NOTICE_RETRY_BACKOFF_MS,
    private val noticeFirstCheckGateMillis: Long = 0L,
    private val contentRetryBackoffMillis: List<Long> = CONTENT_FIRST_LOAD_RETRY_BACKOFF_MS,
    private val contentTimeoutRetryBackoffMillis: List<Long> = CONTENT_TIMEOUT_RETRY_BACKOFF_MS,
    private val contentErrorSettleReloadMillis: Long = 0L,
    private val coroutineDispatcher: CoroutineDispatcher = Dispatchers.Default,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val transportRecoveryCount: StateFlow<Int> = RdicTransportConnectState.recoveryCount,
    private val transportDown: StateFlow<Boolean> = RdicTransportConnectState.isDown,
    private val coreFirstReadyCount: StateFlow<Int> = RdicCoreReadiness.process.firstReadyCount,
    // Opens the first-screen gate once the first home content response arrives.
    private val onFirstContentResponse: () -> Unit = {
        RdicFirstScreenGate.process.open("home_content_response")
    },
    private val cachePurges: Flow<String> = CachePolicy.purgedCaches,
    internal val continueWatchingPrompt: ContinueWatchingPromptSession = ContinueWatchingPromptSession.process,
    private val loadContentOnStart: Boolean = true,
    private val homeAwayRefreshMillis: Long = 0L,
    private val firstFrameSeeder: HomeFirstFrameSeeder = HomeFirstFrameSeeder.process,
    private val snapshotSeedWaitMillis: Long = 0L,
    internal val firstScreenTrace: HomeFirstScreenTrace = HomeFirstScreenTrace.process,
    // 骨架屏最短可见时长的 credit。
    private val skeletonMinVisibleCredit: SkeletonMinVisibleCredit = SkeletonMinVisibleCredit(),
) : StateMachineMviViewModel<HomeState, HomeAction, HomeEffect>(),
    KoinComponent {

    // The job of the scheduled ad-free incentive prompt. clearScheduledHomePopups reads it, clears
    // it and cancels it if it is still active.
    internal var adFreeIncentiveJob: Job? = null
    // Set when clearScheduledHomePopups withdrew an ad-free incentive prompt that had not reported.
    private var adFreeIncentiveWithdrawn = false
    // Holds the result of the one Koin lookup for the cast session, which may be null.
    // castSessionLock guards it together with castSessionResolved.
    private var castSessionCache: CastPlaybackSession? = null
    // Becomes true after the first lookup, so a missing binding is cached as null and not looked
    // up again.
    private var castSessionResolved = false
    internal var categoriesRefreshJob: Job? = null
    internal var firstContentRenderLogged = false
    // Written from the content sub-machine's retry callback and read from a prefetchScope
    // coroutine on another dispatcher, hence volatile. Once set by a timeout retry, the startup
    // neighbour prefetch is skipped.
    @Volatile
    private var firstLoadTimedOut = false
    // One-shot guard for prewarmFirstScreenImagesOnCacheHit. The first Content state of any kind
    // consumes it.
    private var firstScreenContentSeen = false
    // Start of the first-screen timing. It is set by the first loadCategories or
    // startSeededCategoriesRefresh, whichever comes first. firstScreenElapsedMs reports -1 until
    // then.
    private var firstScreenStartMark: TimeSource.Monotonic.ValueTimeMark? = null
    // Guards launchNeighbourFollowPrefetch so only one follower collects at a time.
    private var neighbourPrefetchJob: Job? = null
    // Background job that records a notice yield when the custom popup takes the notice slot.
    internal var noticeYieldRecordJob: Job? = null
    private var seededBaselineOnly = false
    // Set by applySnapshotSeed and consumed once by startSeededCategoriesRefresh. That consumption
    // starts the network refresh behind a snapshot-seeded tab list.
    private var seededFromSnapshot = false
    // Ensures the snapshot seed is tried once. The first attempt sets it: a ready prewarm (even an
    // empty one) or the first off-main load.
    private var snapshotSeedResolved = false
    // Each of these job fields is checked with isActive before launching, so repeated onEnter
    // calls do not start a second copy.
    private var startupPrefetchJob: Job? = null
    private var tabSnapshotWarmupJob: Job? = null
    private var tabsSnapshotJob: Job? = null
    private var vipRedeemQuotaJob: Job? = null
    private var vipRewardJob: Job? = null
    private var nextVisibleTrigger: ReconnectRefreshPolicy.Trigger? = null

    // Serialises castPlaybackSession so concurrent first callers do the Koin lookup only once.
    private val castSessionLock = Mutex()

    // Optional binding. When it is absent, requestHomeInterstitial goes straight to the ad
    // overlay.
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
        owner: String? = currentSnapshotOwner(),
    ): HomeState {
        val tabs = seed.tabs
        val recommend = seed.recommend
        seededFromSnapshot = true
        seededBaselineOnly = false
        val categories = listOf(recommendChannelTab()) + tabs
        logger.i { "home_snapshot seed tabs=${tabs.size} recommend=true" }
        val loaded = CategoriesLoadState.Loaded(categories, false)
        return state.copy(
            categoryIndex = 0,
            categoriesLoadState = loaded,
            categoryContents = categories.associate { it.id to CategoryContentState.Idle } +
                mapOf("99" to CategoryContentState.Content.Refreshing(recommend)),
            snapshotOwner = owner,
        )
    }

    // Suspends until the tab list is Loaded. Because state holds a current value, it returns at
    // once when the tabs are already loaded.
    private suspend fun awaitCurrentCategoryLoaded() {
        state.first { it.categoriesLoadState is CategoriesLoadState.Loaded }
    }

    /** Emits the cast session's pending cold-start resume records, if a session is bound. */
    private fun castPendingColdStartResume(): Flow<CastResumeRecord?> =
        flow {
            // With no bound session the flow completes without emitting. The cast-resume collector
            // in spec then never fires for this source.
            val session = castPlaybackSession() ?: return@flow
            emitAll(session.pendingColdStartResume)
        }

    /** Resolves the cast session from Koin once and caches the result, a missing one included. */
    internal suspend fun castPlaybackSession(): CastPlaybackSession? = castSessionLock.withLock {
        if (!castSessionResolved) {
            castSessionCache = withContext(coroutineDispatcher) {
                getKoin().getOrNull<CastPlaybackSession>()
            }
            castSessionResolved = true
        }
        castSessionCache
    }

    /**
     * 公告列表因传输层失败（超时 / 通道断开）没取到时置 true。
     */
    private val noticeFetchFailedByTransport: AtomicBoolean = atomic(false)

    /**
     * 公告列表拉取正在进行。
     */
    private val noticeFetchInFlight: AtomicBoolean = atomic(false)

    /**
     * 置位时，下一次传输层失败且网络在线会按网络恢复补取一轮；取到结果、非传输层失败
     * 或首次检查超时自动补取时清零。
     */
    private val noticeRefetchAfterRestore: AtomicBoolean = atomic(false)

    /**
     * 拉取公告列表并据此决定首页弹窗。[showLoading] 为 null 表示首次检查，否则为补取。
     */
    private suspend fun checkPopupNotices(
        state: ChangeableState<HomeState>,
        showLoading: Boolean?,
    ): ChangedState<HomeState> {
        // A null showLoading marks the first check. Only the first check races the custom popup
        // pick, is time-capped, and may give the notice slot to the custom popup.
        val isRefetch = showLoading != null
        // Set before any suspension and cleared in the finally below. A network restore arriving
        // mid-fetch can see it and leave a refetch mark for when this fetch ends.
        noticeFetchInFlight.value = true

        // 仅首次检查时与公告拉取并行挑选自定义弹窗；补取时跳过。
        val customPopupPick: Deferred<PopupCandidate?>? = if (isRefetch) null else backgroundScope.async(ioDispatcher) {
            runCatching { customPopupSlot.pick() }
                .onFailure {
                    logger.w(it) {
                        "custom_popup pick failed error=${it::class.simpleName}: ${it.message}"
                    }
                }
                .getOrNull()
        }

        // The first check retries only on a disconnected channel. A refetch also retries timeouts.
        // Each retry waits the next entry of noticeRetryBackoffMillis, so a three-entry list
        // allows up to four fetches.
        val fetchWithRetry: suspend () -> Either<NoticeListError, PopupNoticePlan> = {
            retryWhileChannelDisconnected(
                { if (isRefetch) isNoticeTransportFailure(it) else isNoticeChannelDisconnected(it) },
                noticeRetryBackoffMillis,
                { index, delayMillis, thrown ->
                    val reason = if (isNoticeTimeout(thrown)) "超时" else "通道断开"
                    logger.i { "NoticeGate｜公告列表$reason,${delayMillis}ms 后第 $index/${noticeRetryBackoffMillis.size} 次重试" }
                },
            ) { fetchNoticePlanOnce() }
        }

        // The finally clears the in-flight flag on success, failure, timeout and cancellation. A
        // cancelled RefetchPopupNotices therefore does not leave it stuck true.
        val noticeResult: Either<NoticeListError, PopupNoticePlan> = try {
            if (isRefetch) {
                fetchWithRetry()
            } else {
                // 首次检查有上限：超过 noticeFirstCheckGateMillis 仍没结果按超时处理。
                withTimeoutOrNull(noticeFirstCheckGateMillis) { fetchWithRetry() }
                    ?: run {
                        logger.i {
                            "NoticeGate｜第一次检查到 ${noticeFirstCheckGateMillis}ms 上限仍没结果 ⇒ 按超时处理"
                        }
                        Either.Left(NoticeListError.Generic(GenericError.Network.Timeout))
                    }
            }
        } finally {
            noticeFetchInFlight.value = false
        }

        // A plan whose noticesToShow is empty, and every failure, count as no notices.
        val hasNotices = when (noticeResult) {
            is Either.Right -> noticeResult.value.noticesToShow.isNotEmpty()
            is Either.Left -> false
        }
        // Null on a refetch, since no pick was started. Otherwise it records whether the pick had
        // already finished when the notices arrived.
        val pickDone = customPopupPick?.isCompleted
        // 有公告且自定义弹窗尚未挑完时，仅在缓存里有 beforeNotice 弹窗时才等待挑选结果。
        val awaitPick = when {
            customPopupPick == null -> false
            !hasNotices || pickDone == true -> true
            else -> withContext(ioDispatcher) {
                runCatching { customPopupSlot.hasCachedBeforeNotice() }
                    .onFailure {
                        logger.w(it) {
                            "custom_popup hasCachedBeforeNotice failed error=${it::class.simpleName}"
                        }
                    }
                    .getOrDefault(false)
            }
        }
        // The wait is capped at 1.5 s. A pick that misses the cap, or one not awaited, keeps
        // running in backgroundScope, but its result is dropped for this check.
        val candidate: PopupCandidate? = customPopupPick?.let { pickJob ->
            if (awaitPick) withTimeoutOrNull(1_500L) { pickJob.await() } else null
        }

        if (customPopupPick != null) {
            logger.i {
                val cand = candidate?.let { "${it.scriptId}@${it.version} beforeNotice=${it.beforeNotice}" } ?: "无"
                "NoticeGate｜自定义弹窗 $cand notices=$hasNotices pickDoneBeforeNotice=$pickDone waited=$awaitPick"
            }
        }

        return when (noticeResult) {
            is Either.Left -> {
                val noticeError = noticeResult.value
                // Only transport failures (timeout or disconnect) mark the fetch for a later
                // refetch. Any other error clears the restore mark and is not retried here.
                if (isNoticeTransportFailure(noticeError)) {
                    noticeFetchFailedByTransport.value = true
                    // 仅首次检查超时才立即在后台补取一轮。
                    val autoRetry = isRefetch.not() && isNoticeTimeout(noticeError)
                    logger.i {
                        val reason = if (isNoticeTimeout(noticeError)) "timeout" else "channel_disconnected"
                        "NoticeGate｜公告列表没取到 reason=$reason refetch=$isRefetch ⇒ ${
                            if (autoRetry) "放行后面的浮层，后台自动补取一轮" else "网络恢复 / 回到首页时再取"
                        }"
                    }
                    when {
                        // The restore mark is cleared first, then the refetch request consumes the
                        // failure flag just set. When allowed, it dispatches RefetchPopupNotices
                        // at once.
                        autoRetry -> {
                            noticeRefetchAfterRestore.value = false
                            requestNoticeRefetchIfFailed(NoticeRefetchTrigger.FirstCheckTimeout)
                        }
                        // getAndSet consumes the restore mark whether or not the device is online.
                        // Example: the network came back mid-fetch, this fetch still failed on the
                        // transport, and the device is online: one more refetch is requested as
                        // NetworkRestored.
                        noticeRefetchAfterRestore.getAndSet(false) && networkMonitor.isOnline.value -> {
                            requestNoticeRefetchIfFailed(NoticeRefetchTrigger.NetworkRestored)
                        }
                    }
                } else {
                    noticeRefetchAfterRestore.value = false
                }
                // A failed refetch leaves state alone. A failed first check approves the notice
                // dialog and presents whatever custom popup was picked, so later overlays are not
                // held up.
                if (isRefetch) return state.noChange()
                state.mutate { copy(isNoticeDialogApproved = true, presentedCustomPopup = candidate) }
            }
            is Either.Right -> {
                val plan = noticeResult.value
                noticeRefetchAfterRestore.value = false
                // The plan's watermark is stored before the notices are shown, and the read report
                // is fired without awaiting it.
                plan.watermarkToSeed?.let { rememberPopupNoticesUseCase.seedWatermark(it) }
                if (plan.noticesToReport.isEmpty().not()) {
                    backgroundScope.launch { reportPopupNoticesReadUseCase.invoke(plan.noticesToReport) }
                }
                val notices = plan.noticesToShow
                notices.firstOrNull()?.let { firstShownNotice ->
                    logger.d {
                        "首屏打点｜引导结束后弹窗=公告弹窗(PopupNotice) 展示 ${notices.size} 条, 首个 id=${firstShownNotice.id} title=${firstShownNotice.title}"
                    }
                }
                // A refetch that finds nothing changes nothing, so it never disturbs a popup
                // already on screen.
                if (isRefetch && notices.isEmpty()) return state.noChange()
                val noticeIds = notices.map { it.id }
                // 首次检查且挑中的自定义弹窗排在公告前时，查这批公告此前是否已让过位。
                val shouldSuppressCustom =
                    if (showLoading == null && candidate != null && candidate.beforeNotice && noticeIds.isNotEmpty()) {
                        withContext(ioDispatcher) {
                            runCatching { customPopupSlot.noticeYieldedBefore(noticeIds) }
                                .getOrDefault(false)
                        }
                    } else {
                        false
                    }
                // A refetch passes whether another home overlay holds the screen, so its notices
                // wait for that overlay; the first check lets the custom popup claim the slot.
                state.mutate {
                    onNoticesFetched(
                        refetchedBusy = if (isRefetch) isOtherHomeOverlayBusy else null,
                        candidate = candidate,
                        notices = notices,
                        customPopupPriority = shouldSuppressCustom,
                        noticesToRecordYield = noticeIds,
                        refetch = isRefetch,
                        recordNoticeYield = { customPopupSlot.recordNoticeYield(noticeIds) },
                    )
                }
            }
        }
    }

    internal val rememberPopupNoticesUseCase by lazy { getKoin().get<RememberPopupNoticesUseCase>() }

    internal val reportPopupNoticesReadUseCase by lazy {
        getKoin().get<ReportPopupNoticesReadUseCase>()
    }

    // The current category's failed refresh is retried after a reconnect, a return to the
    // foreground or a stale mark, while the home is visible and online.
    internal val reconnectRefresh: ReconnectRefreshPolicy by lazy {
        ReconnectRefreshPolicy(
            "home",
            backgroundScope,
            { networkMonitor.isOnline.value },
            { state.value.isScreenActive && state.value.isAppForeground },
            { currentContentCategoryIdIfRefreshFailed() != null },
            { isCurrentContentRefreshing() },
            { currentContentCategoryIdIfRefreshFailed()?.let { refreshSilentlyOnce(it) } ?: true },
            { line -> logger.i { line } },
            reconnectBackoffMillis ?: ReconnectRefreshPolicy.DEFAULT_NETWORK_BACKOFF_MS,
            reconnectVisibleRetryMillis ?: ReconnectRefreshPolicy.DEFAULT_VISIBLE_RETRY_MS,
        )
    }

    internal val refreshMembership: RefreshMembershipUseCase by lazy {
        getKoin().get<RefreshMembershipUseCase>()
    }

    internal val watchAdVipBannerCache: WatchAdVipBannerDecisionCache by lazy {
        getKoin().get<WatchAdVipBannerDecisionCache>()
    }

    private val homeExposureConfig: HomeExposureConfigRepository? by lazy {
        getKoin().getOrNull<HomeExposureConfigRepository>()
    }

    // A separate scope with a SupervisorJob, so one failed prefetch child does not cancel the
    // others. It is not tied to backgroundScope, so onCleared cancels it explicitly.
    private val prefetchScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    // 初始状态：以当前登录态的订阅会话 key 构造，再用预热结果填充首帧
    private fun initialize(): FlowReduxStateMachineFactory<HomeState, HomeAction>.() -> Unit = {
        initializeWith {
            seedFirstFrameFromPrewarm(
                HomeState(
                    subscriptionAuthSessionKey = homeSubscriptionSessionKey(authRepository.loginState.value),
                ),
            )
        }
    }

    private fun isCurrentContentRefreshing(): Boolean {
        val value = state.value
        // False when tabs are not loaded or the selected index has no category.
        val loaded = value.categoriesLoadState as? CategoriesLoadState.Loaded ?: return false
        val id = loaded.categories.getOrNull(value.categoryIndex)?.id ?: return false
        return value.categoryContents[id] is CategoryContentState.Content.Refreshing
    }

    // Either binding may be absent. The nulls are passed on to isHomeInterstitialPreloaded, which
    // decides readiness.
    internal fun isHomeInterstitialReadyNow(): Boolean =
        isHomeInterstitialPreloaded(
            getKoin().getOrNull<AdClient>(),
            getKoin().getOrNull<AdvertisingState>(),
        )

    /**
     * 未加载（null / Idle）的分类可填充；正在刷新的分类仅在不是当前分类时可填充。
     */
    internal fun isPrefetchFillable(
        state: HomeState,
        categoryId: String,
        contentState: CategoryContentState?,
    ): Boolean {
        if (contentState == null || contentState is CategoryContentState.Idle) return true
        // Loading, Loaded, Error and any other non-Idle state are never overwritten by a prefetch.
        if (contentState !is CategoryContentState.Content.Refreshing) return false
        val currentId = (state.categoriesLoadState as? CategoriesLoadState.Loaded)
            ?.categories
            ?.getOrNull(state.categoryIndex)
            ?.id
        // Example: the selected tab "99" is Refreshing from a snapshot, so it is not fillable and
        // the visible refresh is left alone, while a Refreshing neighbour may be filled. When tabs
        // are not loaded, currentId is null, so every Refreshing category counts as fillable.
        return categoryId != currentId
    }

    private fun launchNeighbourFollowPrefetch() {
        if (neighbourPrefetchJob?.isActive == true) return
        neighbourPrefetchJob = prefetchScope.launch {
            // collectLatest cancels a prefetch still running when the neighbour signature changes
            // again. Only the newest neighbourhood is fetched.
            state.map { it.neighbourSignature() }
                .distinctUntilChanged()
                .drop(1) // 跳过当前 signature emit，只对真正变化的 emit 触发预热
                .collectLatest { _ ->
                    prefetchAround(1)
                }
        }
    }

    /**
     * 等当前分类加载完成，再等 1000ms 后预取相邻分类；首屏加载超时则跳过。
     */
    internal fun launchStartupPrefetch() {
        if (startupPrefetchJob?.isActive == true) return
        // Launched on prefetchScope, so leaving the reducer state does not stop it. The isActive
        // check makes repeated onEnter calls harmless.
        startupPrefetchJob = prefetchScope.launch {
            awaitCurrentCategoryLoaded()
            delay(1000L)
            if (firstLoadTimedOut) {
                logger.i { "content_prefetch skipped reason=first_load_timeout" }
                return@launch
            }
            // The follower is started before the first prefetch, so tab changes during the first
            // batch are still caught. Its drop(1) skips the signature the immediate prefetch
            // already covers.
            launchNeighbourFollowPrefetch()
            prefetchAround(1)
        }
    }

    /**
     * 最多等 3000ms 分类加载，然后用本地快照预填非当前且仍为 Idle 的分类。
     */
    internal fun launchTabSnapshotWarmup() {
        if (tabSnapshotWarmupJob?.isActive == true) return
        tabSnapshotWarmupJob = prefetchScope.launch {
            // The timeout result is ignored. The state is read again below, and the warmup simply
            // returns if the tabs are still not loaded after 3 s.
            withTimeoutOrNull(3000L) {
                state.first { it.categoriesLoadState is CategoriesLoadState.Loaded }
            }

            val snapshot = state.value
            val loaded = snapshot.categoriesLoadState as? CategoriesLoadState.Loaded
                ?: return@launch
            val mark = TimeSource.Monotonic.markNow()
            // The selected tab and every tab not Idle are skipped. A failed peekSnapshot or a null
            // mapping leaves the tab out, so one bad snapshot does not stop the others.
            val warmed: Map<String, CategoryContentUiModel> = loaded.categories
                .withIndex()
                .mapNotNull { (index, category) ->
                    if (index == snapshot.categoryIndex) return@mapNotNull null
                    val current = snapshot.categoryContents[category.id] ?: CategoryContentState.Idle
                    if (current !is CategoryContentState.Idle) return@mapNotNull null
                    runCatching {
                        getCategoryContentUseCase.peekSnapshot(category.id)?.toUiModel()
                    }.getOrNull()?.let { category.id to it }
                }
                .toMap()
            logger.i {
                "home_snapshot warm_tabs seeded=${warmed.size} candidates=${loaded.categories.size - 1} cost_ms=${mark.elapsedNow().inWholeMilliseconds}"
            }
            // The reducer for TabSnapshotsWarmed checks for Idle again, since a tab may have
            // started loading while the snapshots were read.
            if (warmed.isNotEmpty()) dispatchAction(HomeAction.TabSnapshotsWarmed(warmed))
        }
    }

    /**
     * state 中的 tabs 快照每次变化时写入 [HomeFirstScreenSnapshots]。
     */
    internal fun launchTabsSnapshotWriter() {
        // Without a snapshot store there is nothing to write, so no job is started.
        val snapshots = firstScreenSnapshots ?: return
        if (tabsSnapshotJob?.isActive == true) return
        tabsSnapshotJob = prefetchScope.launch {
            // Each distinct non-null tab snapshot is saved with the owner current at write time.
            state.map { it.tabsSnapshot }
                .filterNotNull()
                .distinctUntilChanged()
                .collect { snapshot -> snapshots.saveTabs(snapshot, currentSnapshotOwner()) }
        }
    }

    // compareAndSet lets onFirstContentResponse run once. The first of three callers wins: the
    // cache-hit trace, the content response callback, or the first home.load response.
    private val firstContentResponseSeen: AtomicBoolean = atomic(false)

    // Runs on entering CategoriesLoadState.Loading: at start-up and after RetryLoadCategories.
    private suspend fun loadCategories(state: ChangeableState<HomeState>): ChangedState<HomeState> {
        if (firstScreenStartMark == null) {
            firstScreenStartMark = TimeSource.Monotonic.markNow()
        }
        logger.d { "首屏打点｜骨架屏出现(首页频道列表 Loading)" }

        // Only the first call can return a seed. Later retries skip straight to the cached or
        // baseline list.
        val snapshotSeed = loadSnapshotSeedOffMain()
        if (snapshotSeed != null) {
            return state.mutate {
                // The seed is applied only if the state is still Loading when the reducer runs, so
                // a list that arrived meanwhile is not replaced.
                if (categoriesLoadState is CategoriesLoadState.Loading) {
                    applySnapshotSeed(this, snapshotSeed.seed, snapshotSeed.owner)
                } else {
                    this
                }
            }
        }

        // The owner is captured before any await, so the list built below is tagged with the owner
        // it was read under.
        val capturedOwner = currentSnapshotOwner()
        // Prefer the cold-start preload; fall back to the locally cached categories.
        val coldStartCategories = HomeColdStartPreload.takeCategories()?.runCatching { await() }?.getOrNull()
        val cached = coldStartCategories ?: getCachedCategoriesUseCase.invoke()
        val channelCategories = cached?.categories?.map { category -> category.toUiModel() }
            ?.takeIf { categories -> categories.isNotEmpty() }

        if (channelCategories != null) {
            firstScreenTrace.mark(HomeFirstScreenPoint.CategoriesResponseReceived, "result=cache")
            logger.d { "首屏打点｜频道列表先用本机缓存(${channelCategories.size} 个) +${firstScreenElapsedMs()}ms" }
            // With a cached list the network refresh runs once, without retries, and any refresh
            // already running is cancelled and restarted.
            refreshCategoriesInBackground()
        } else {
            logger.d { "首屏打点｜本机没有频道列表,先落「推荐」单页签,频道列表后台取 +${firstScreenElapsedMs()}ms" }
            // With no list at all, a refresh with retries is started only if none is running, so
            // an active refresh is not cut short.
            if (categoriesRefreshJob?.isActive != true) {
                refreshCategoriesInBackground(categoriesRetryBackoffMillis)
            }
        }
        // The recommend tab always comes first. Without channel categories the list is just that
        // one tab, marked as a baseline fallback.
        val firstCategories = buildList {
            add(recommendChannelTab())
            addAll(channelCategories.orEmpty())
        }
        return state.mutate {
            // The index is clamped to the new list. Example: index 3 with only the recommend tab
            // becomes 0. Every tab, including the selected one, is reset to Idle.
            copy(
                categoryIndex = categoryIndex.coerceIn(0, firstCategories.lastIndex),
                categoriesLoadState = CategoriesLoadState.Loaded(firstCategories, isBaselineFallback = channelCategories == null),
                categoryContents = firstCategories.associate { it.id to CategoryContentState.Idle },
                snapshotOwner = capturedOwner,
            )
        }
    }

    // Returns null when already resolved, on timeout, on any failure other than cancellation, or
    // when the snapshot owner changed while loading.
    private suspend fun loadSnapshotSeedOffMain(): OwnedSnapshotSeed? {
        if (snapshotSeedResolved) return null
        snapshotSeedResolved = true
        val seedMark = TimeSource.Monotonic.markNow()
        val capturedOwner = currentSnapshotOwner()
        // The load runs on prefetchScope, so timing out below only stops this wait. The load
        // itself may still finish, and the result is dropped.
        val seedLoad = prefetchScope.async { firstFrameSeeder.load() }
        // Waits at most snapshotSeedWaitMillis; any failure other than cancellation counts as a miss.
        val seed = try {
            withContext(ioDispatcher) { withTimeoutOrNull(snapshotSeedWaitMillis) { seedLoad.await() } }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            null
        }
        fun seedLog(src: String, hitFlag: Boolean, timeoutFlag: Boolean, ownerChangedFlag: Boolean, costMs: Long, computeMs: Long) {
            logger.i { "home_snapshot seed src=$src hit=$hitFlag timeout=$timeoutFlag owner_changed=$ownerChangedFlag cost_ms=$costMs compute_ms=$computeMs" }
        }
        // Example: a logout between capture and completion changes the owner, so another account's
        // tabs are never shown.
        val ownerChangedOnSeed = seed != null && currentSnapshotOwner() != capturedOwner
        if (seed == null) {
            // A load that threw is already completed, so it is logged with timeout=false. Only a
            // load still running counts as a timeout.
            val timedOut = !seedLoad.isCompleted
            seedLog("offmain", false, timedOut, false, seedMark.elapsedNow().inWholeMilliseconds, -1L)
            return null
        }
        seedLog("offmain", true, false, ownerChangedOnSeed, seedMark.elapsedNow().inWholeMilliseconds, seed.costMs)
        if (ownerChangedOnSeed) return null
        return OwnedSnapshotSeed(seed = seed, owner = capturedOwner)
    }

    private fun markFirstContentResponse() {
        if (firstContentResponseSeen.compareAndSet(false, true)) {
            onFirstContentResponse()
        }
    }

    /** prefetch 的 per-category 互斥 + TTL 节流。 */
    private val prefetchMutex = Mutex()
    // Categories currently being prefetched; read and changed only under prefetchMutex.
    private val prefetchInFlight = mutableSetOf<String>()

    // When each category was last prefetched with non-fallback data; read and changed only under
    // prefetchMutex. It is the base of the TTL check.
    private val prefetchMarks = mutableMapOf<String, TimeSource.Monotonic.ValueTimeMark>()

    /**
     * 按分类内容状态打首屏埋点：Loading 记请求发出（cache=miss），
     * Refreshing 记缓存命中并视为首个内容就绪，Loaded 记就绪来源，Error 记失败。
     */
    internal fun markFirstScreenContent(
        category: String,
        state: CategoryContentState,
    ) {
        when (state) {
            is CategoryContentState.Loading -> {
                firstScreenTrace.mark(HomeFirstScreenPoint.ContentRequestSent, "category=$category cache=miss")
            }
            is CategoryContentState.Content.Refreshing -> {
                firstScreenTrace.mark(HomeFirstScreenPoint.ContentRequestSent, "category=$category cache=hit")
                firstScreenTrace.mark(HomeFirstScreenPoint.FirstContentReady, "category=$category source=cache")
                // A cache hit also counts as the first content response, so the first-screen gate
                // can open before the network answers.
                markFirstContentResponse()
            }
            is CategoryContentState.Content.Loaded -> {
                // A Loaded content whose refresh failed is still showing cached data, so it is
                // traced with source=cache.
                firstScreenTrace.mark(
                    HomeFirstScreenPoint.FirstContentReady,
                    "category=$category source=${if (state.refreshFailed) "cache" else "network"}",
                )
            }
            is CategoryContentState.Error -> {
                firstScreenTrace.mark(HomeFirstScreenPoint.FirstContentFailed, "category=$category")
            }
            else -> Unit
        }
    }

    // ------------------------------------------------------------------
    // 内容预拉取 + 缓存
    // ------------------------------------------------------------------

    /**
     * 预取当前分类「邻域」内容。
     *
     * 只取仍可回填（[isPrefetchFillable]）的分类；预取集合不进 state。
     * 分批进行，两批之间延迟，揉匀请求峰值。
     */
    internal suspend fun prefetchAround(intensity: Int) {
        // The tab list, index and contents are read once at the start. Fillability is checked
        // against the live state inside the filter.
        val loaded = state.value.categoriesLoadState as? CategoriesLoadState.Loaded ?: return
        val categoryIndex = state.value.categoryIndex
        val categoryContents = state.value.categoryContents
        val categories = loaded.categories
        val targetIndexes =
            prefetchTargetIndices(
                count = categories.size,
                currentIndex = categoryIndex,
                radius = intensity,
            ) { index ->
                val categoryId = categories[index].id
                isPrefetchFillable(state.value, categoryId, categoryContents[categoryId])
            }
        // Example: five ids become the groups [a,b], [c,d], [e]. The second and third groups each
        // wait 300 ms first, and the two ids in a group are fetched in parallel.
        val categoryIds = targetIndexes.map { index -> categories[index].id }.distinct()
        if (categoryIds.isEmpty()) return
        // 分批拉取：每 2 个一组，组间延迟 300ms（prefetchCategory 自身按 TTL 节流）
        categoryIds.chunked(2).forEachIndexed { index, group ->
            if (index > 0) {
                delay(300)
            }
            // coroutineScope waits for the whole group before the next delay, so at most two
            // requests from one call run at a time.
            coroutineScope {
                group
                    .map { id ->
                        async {
                            // Ordinary failures are only logged. Cancellation is rethrown so a
                            // cancelled prefetchAround, for example from collectLatest, stops the
                            // remaining groups.
                            runCatching { prefetchCategory(id) }
                                .onFailure { throwable ->
                                    if (throwable is CancellationException) throw throwable
                                    logger.w(throwable) { "预取内容失败：category=$id" }
                                }
                        }
                    }.awaitAll()
            }
        }
    }

    /**
     * 预取某分类内容并写入缓存。命中 TTL 内直接 no-op。
     *
     * 防并发：只有成功进入 inFlight 的人才发请求（同 category 已在拉取时直接 return）；
     * 退出必经 finally 清 inFlight。
     * 完成后 dispatch [HomeAction.CategoryContentPrefetched] 回填 categoryContents。
     *
     * **缓存兜底**：返回的是缓存兜底（isCacheFallback = true）时，既不 dispatch
     * [HomeAction.CategoryContentPrefetched]，也不进 [prefetchMarks]（不误标 TTL）。
     */
    internal suspend fun prefetchCategory(category: String) {
        // The in-flight check, the TTL check and claiming the slot happen under one lock. Two
        // concurrent callers for the same category therefore cannot both fetch.
        val shouldFetch =
            prefetchMutex.withLock {
                if (category in prefetchInFlight) {
                    false
                } else {
                    val lastPrefetchAt = prefetchMarks[category]
                    if (lastPrefetchAt != null && lastPrefetchAt.elapsedNow() < ContentPrefetchConfig.TTL) {
                        false
                    } else {
                        prefetchInFlight.add(category)
                        true
                    }
                }
            }
        if (!shouldFetch) return

        try {
            // A Left result leaves no TTL mark and dispatches nothing, so the next prefetch may
            // try again.
            getCategoryContentUseCase(category)
                .onRight { data ->
                    if (data.isCacheFallback) {
                        // 缓存兜底：不回填、不 dispatch、不记 TTL。
                        logger.d { "启动预取｜category=$category result=cache_fallback ⇒ 不回填、不记 TTL" }
                    } else {
                        // 只有拉到非兜底数据才记 TTL；失败路径不写 mark、不 dispatch，保留下次重试空间。
                        prefetchMutex.withLock {
                            prefetchMarks[category] = TimeSource.Monotonic.markNow()
                        }
                        val page = data.toUiModel()
                        // The prefetched page is offered to the reducer. The page is dropped there
                        // if the category was loaded or became current in the meantime.
                        dispatchAction(HomeAction.CategoryContentPrefetched(category, page))
                        // 素材预热：scope.launch 不阻塞关键路径。
                        val urls = collectPrewarmImageUrls(page)
                        if (urls.isNotEmpty()) {
                            prefetchScope.launch { imagePrewarmer.prewarm(urls) }
                        }
                    }
                }
        } finally {
            // The claim is released even on failure or cancellation, otherwise the category could
            // never be prefetched again.
            prefetchMutex.withLock { prefetchInFlight.remove(category) }
        }
    }

    /**
     * 首屏缓存命中时预热首屏图片（仅 [CategoryContentState.Content.Refreshing]；无缓存不预热）。
     * 只在首次见到内容时触发一次（[firstScreenContentSeen]）。
     */
    internal fun prewarmFirstScreenImagesOnCacheHit(
        category: String,
        state: CategoryContentState,
    ) {
        if (firstScreenContentSeen) return
        if (state !is CategoryContentState.Content) return
        // The flag is set for any Content state. A first network Loaded uses up the single chance
        // without prewarming anything.
        firstScreenContentSeen = true

        // 仅 Refreshing 预热；其它内容状态不预热。
        if (state is CategoryContentState.Content.Refreshing) {
            val urls = collectFirstScreenPrewarmImages(state.content)
            if (urls.isNotEmpty()) {
                firstScreenTrace.mark(
                    HomeFirstScreenPoint.FirstScreenImagesPrewarmStarted,
                    "category=$category images=${urls.size}",
                )
                // The prewarm runs on prefetchScope. Its outcome and whether it exited are handed
                // to onFirstScreenPrewarmOutcome.
                launchFirstScreenPrewarm(
                    scope = prefetchScope,
                    urls = urls,
                    prewarmer = imagePrewarmer,
                ) { outcome, exited ->
                    onFirstScreenPrewarmOutcome(this, category, outcome, exited)
                }
            }
        }
    }

    // The use case is resolved through Koin when this property is initialised. The auth and screen
    // checks are read live at each refresh.
    internal val vipRedeemQuotaRefreshCoordinator = VipRedeemQuotaRefreshCoordinator(
        useCase = get(),
        dispatchAction = ::dispatchAction,
        isAuthenticated = { authRepository.loginState.value is LoginState.LoggedIn },
        isScreenActive = { state.value.isScreenActive },
        minIntervalMillis = VIP_REDEEM_QUOTA_REFRESH_MIN_INTERVAL_MILLIS,
        logTag = "HomeViewModel",
    )

    // The silent refresh now in progress, if any. The content sub-machine completes it for a
    // matching category, and showContentMessageIfVisible mutes that category's messages while it
    // is set.
    private val reconnectRefreshWaiter = atomic<ReconnectRefreshWaiter?>(null)
    // Written at the end of each background categories refresh. refreshPurgedCachesIfVisible reads
    // it after joining the refresh to report ok or failed.
    internal val categoriesBackgroundRefreshFailed = atomic(false)
    // Set by every cache purge and consumed, one part each, by refreshPurgedCachesIfVisible once
    // the home is visible.
    private val purgedChannelsPending = atomic(false)
    private val purgedContentPending = atomic(false)

    // 最近一次已自动重载的错误实例，用于去重：同一错误实例只自动重载一次
    private val autoReloadedContentError = atomic<CategoryContentState.Error?>(null)

    /** 按事件触发当前分类内容的刷新（仅当前分类内容已加载时）。 */
    internal suspend fun refreshCurrentContentForEvent(reason: String) {
        val state = this.state.value
        val categories =
            (state.categoriesLoadState as? CategoriesLoadState.Loaded)?.categories ?: return
        val categoryId = categories.getOrNull(state.categoryIndex)?.id ?: return
        val content =
            state.categoryContents[categoryId] as? CategoryContentState.Content.Loaded ?: return
        // 已处于刷新失败态时不做事件刷新
        if (content.refreshFailed) return
        logger.i { "home_event_refresh reason=$reason category=$categoryId" }
        // The top-level Refresh handler leaves state as is. The content sub-machine receives this
        // action through its mapper.
        dispatchAction(HomeAction.Content.Refresh(categoryId))
    }

    /**
     * 缓存淘汰后的复位刷新：仅在屏幕激活且应用在前台时执行，否则 pending 标记保留不动。
     *
     * 分类区：pending 时后台刷新分类列表并等待其完成；
     * 内容区：pending 时若当前分类内容已加载，则静默刷新一次。结果均写入日志。
     */
    private suspend fun refreshPurgedCachesIfVisible() {
        val current = state.value
        if (!current.isScreenActive || !current.isAppForeground) return

        // compareAndSet clears the mark before the work, so two overlapping calls do not both
        // refresh the channels.
        if (purgedChannelsPending.compareAndSet(expect = true, update = false)) {
            val result = if (state.value.categoriesLoadState !is CategoriesLoadState.Loaded) {
                // 分类列表未加载 → 跳过
                "skipped"
            } else {
                val running = categoriesRefreshJob
                // A running refresh is joined rather than restarted. Otherwise one without retries
                // is started, and the failure flag is read only after it ends.
                if (running == null || !running.isActive) refreshCategoriesInBackground()
                categoriesRefreshJob?.join()
                if (categoriesBackgroundRefreshFailed.value) "failed" else "ok"
            }
            logger.i { "cache_purge_refresh page=home part=channels result=$result" }
        }

        if (purgedContentPending.compareAndSet(expect = true, update = false)) {
            val state = this.state.value
            val categoryId = (state.categoriesLoadState as? CategoriesLoadState.Loaded)
                ?.categories?.getOrNull(state.categoryIndex)?.id
            val result = when {
                categoryId == null -> "skipped"
                // Only Loaded content is refreshed silently. Other content states report skipped,
                // and the pending mark is already spent.
                state.categoryContents[categoryId] !is CategoryContentState.Content.Loaded -> "skipped"
                else -> if (refreshSilentlyOnce(categoryId)) "ok" else "failed"
            }
            logger.i { "cache_purge_refresh page=home part=content category=${categoryId.orEmpty()} result=$result" }
        }
    }

    /**
     * 静默刷新一次并等待结果：派发 Refresh 后最多等待 19 秒由 waiter 给出成败，
     * 再最多等待 1 秒让该分类的状态落地。返回是否成功。
     */
    private suspend fun refreshSilentlyOnce(categoryId: String): Boolean {
        val waiter = ReconnectRefreshWaiter(categoryId)
        // Replaces any earlier waiter, so only the latest silent refresh receives the response
        // result.
        reconnectRefreshWaiter.value = waiter
        return try {
            dispatchAction(HomeAction.Content.Refresh(categoryId))
            // A missing response within 19 s counts as failure.
            val ok = withTimeoutOrNull(19_000L) {
                waiter.result.await()
            } ?: false
            // 等待该分类的状态落地，最多 1 秒
            withTimeoutOrNull(1_000) {
                // Waits for a new Loading state or a successful Loaded state, so callers see the
                // refreshed content in state. A timeout here does not change the returned result.
                state.first { state ->
                    val content = state.categoryContents[categoryId]
                    content is CategoryContentState.Loading ||
                        (content is CategoryContentState.Content.Loaded && !content.refreshFailed)
                }
            }
            ok
        } finally {
            // Cleared only if the waiter is still this one, so a newer silent refresh keeps its
            // own waiter.
            reconnectRefreshWaiter.compareAndSet(waiter, null)
        }
    }

    /** 请求刷新 VIP 兑换次数，交由协调器排队处理。 */
    internal fun refreshVipRedeemQuota(force: Boolean = false) {
        vipRedeemQuotaRefreshCoordinator.enqueue(force)
    }

    /** 对错误态内容自动重新加载：同一错误实例至多触发一次。 */
    internal fun reloadErrorContentOnce(
        categoryId: String,
        error: CategoryContentState.Error,
        trigger: String,
        reason: String? = null,
    ) {
        // 同一错误实例只自动重载一次
        if (autoReloadedContentError.getAndSet(error) === error) return
        val reasonPart = reason?.let { " reason=$it" }.orEmpty()
        logger.i { "content_auto_reload page=home category=$categoryId trigger=$trigger$reasonPart" }
        // Load goes to the content sub-machine through its action mapper.
        dispatchAction(HomeAction.Content.Load(categoryId))
    }

    /** 首页插屏请求：VIP 免广判定给出结果时直接返回，否则走广告浮层请求。 */
    internal suspend fun requestHomeInterstitial(request: AdRequest): Either<AdError, AdSuccess> {
        val exemption = adSlotVipExemption
        if (exemption != null) {
            // The exemption receives the overlay request as its fallback. A non-null result is
            // returned as is, and a null result falls through to a direct overlay request.
            val exempted = exemption.requestOrSkip(request) { adRequest -> adOverlay.request(adRequest) }
            if (exempted != null) return exempted
        }
        return adOverlay.request(request)
    }

    /**
     * 公告列表补取：离线时跳过；上次拉取因传输失败时补取一次；
     * 网络恢复时若拉取仍在进行，则标记恢复后再取。
     */
    internal fun requestNoticeRefetchIfFailed(trigger: NoticeRefetchTrigger) {
        // Only the Visible trigger asks the gate with visible=true. The same flag is forwarded to
        // the refetch action as onHomeVisible.
        val visible = trigger == NoticeRefetchTrigger.Visible
        if (!noticeRefetchAllowedNow(visible, networkMonitor.isOnline.value)) {
            logger.i {
                "NoticeGate｜公告列表补取跳过 trigger=${trigger.logName} reason=offline"
            }
            return
        }
        // 仅在上次拉取因传输失败时补取一次
        if (noticeFetchFailedByTransport.compareAndSet(expect = true, update = false)) {
            logger.i { "NoticeGate｜公告列表再取一轮 trigger=${trigger.logName}" }
            dispatchAction(HomeAction.RefetchPopupNotices(visible))
            return
        }
        // 网络恢复时拉取仍在进行：标记恢复后再取一次
        if (isConnectivityRecovery(trigger) && noticeFetchInFlight.value) {
            noticeRefetchAfterRestore.value = true
        }
    }

    /** 网络恢复事件流。 */
    private val networkRecovery: Flow<Unit>
        get() = networkMonitor.isOnline.drop(1).filter { it }.map { }

    /** 取预热结果作首屏 seed；预热未就绪时原样返回。 */
    private fun seedFirstFrameFromPrewarm(state: HomeState): HomeState {
        val costMark = TimeSource.Monotonic.markNow()
        // A failing takeReady is treated like a prewarm that is not ready yet. The snapshot seed
        // then stays unresolved, and loadCategories tries the off-main load.
        val fromPrewarm = runCatching { firstFrameSeeder.takeReady() }.getOrNull()
        val costMs = costMark.elapsedNow().inWholeMilliseconds
        return if (fromPrewarm == null) {
            logger.i {
                "home_snapshot seed src=pending cost_ms=$costMs"
            }
            state
        } else {
            // Marked resolved even when the prewarm produced no seed, so loadCategories does not
            // load the snapshot a second time.
            snapshotSeedResolved = true
            val payload = fromPrewarm.seed
            if (payload != null) {
                logger.i {
                    "home_snapshot seed src=prewarm cost_ms=$costMs" +
                            " prewarm_cost_ms=${payload.costMs}"
                }
                applySnapshotSeed(
                    state,
                    payload,
                )
            } else {
                logger.i {
                    "home_snapshot seed src=prewarm_empty cost_ms=$costMs"
                }
                state
            }
        }
    }

    /**
     * 用分类内容快照同步种子 tabIdx 选中页的 [CategoryContentState]，
     *   仅当该分类尚为 `Idle` 且快照存在时返回。
     */
    internal fun seedTabContentFromSnapshot(state: HomeState, tabIdx: Int): Pair<String, CategoryContentState>? {
        val loaded = state.categoriesLoadState as? CategoriesLoadState.Loaded ?: return null
        val categoryId = loaded.categories.getOrNull(tabIdx)?.id ?: return null
        // 仅 Idle 才 peek。
        if ((state.categoryContents[categoryId] ?: CategoryContentState.Idle) !is CategoryContentState.Idle) return null
        val dto = getCategoryContentUseCase.peekSnapshot(categoryId) ?: return null
        // Both a missing snapshot and a snapshot that does not map to a UI model give null.
        val ui = dto.toUiModel() ?: return null
        return categoryId to CategoryContentState.Content.Refreshing(ui)
    }

    /** 传输断连时内容重拉交由传输恢复处理。 */
    internal fun shouldDeferContentReloadToTransport(): Boolean = transportDown.value

    /**
     * 内容提示消息展示：该分类正在静默刷新时不弹；
     *   其余按首页是否可见（`isScreenActive && isAppForeground`）决定弹出 [HomeEffect.ShowMessage] 或仅记日志。
     */
    private fun showContentMessageIfVisible(categoryId: String, message: String) {
        val current = state.value
        // A silent refresh of this same category keeps its messages off screen. Messages for other
        // categories follow visibility only.
        val roundSilent = reconnectRefreshWaiter.value?.categoryId == categoryId
        val wouldShow = current.isScreenActive && current.isAppForeground
        if (roundSilent || !wouldShow) {
            logger.i {
                "首页内容提示不弹 reason=${if (roundSilent) "silent_refresh" else "invisible"} " +
                    "category=$categoryId"
            }
        } else {
            poseEffect(HomeEffect.ShowMessage(message))
        }
    }

    private fun spec(): FlowReduxBuilder<HomeState, HomeAction>.() -> Unit = {
        inState<HomeState> {
            // Keeps vipRedeemSlotWithheld in step with the reward-withheld flow, built from
            // optional bindings that may be null.
            collectWhileInState(
                taskRewardWithheldFlow(
                    getKoin().getOrNull<AdvertisingState>(),
                    getKoin().getOrNull<TaskRewardSlotMemo>(),
                ),
            ) { withheld -> mutate { copy(vipRedeemSlotWithheld = withheld) } }
            // CancelPrevious stops a handler for an older login state when a newer one arrives.
            collectWhileInState(
                authRepository.loginState,
                ExecutionPolicy.CancelPrevious,
            ) { homeViewModelSpecAuthChanged(this, it) }
            collectWhileInState(networkRecovery) { handleNetworkRestored(this@HomeViewModel, this, it) }
            // Each purge marks both parts pending. The refresh below happens only if the home is
            // visible now; otherwise onHomeVisible picks it up later.
            collectWhileInState(cachePurges) { name ->
                // A purge leaves both parts pending until the home is visible again.
                logger.i { "cache_purged page=home cache=$name" }
                purgedChannelsPending.value = true
                purgedContentPending.value = true
                refreshPurgedCachesIfVisible()
                noChange()
            }
            // A new recent play-history list and a pending cast resume record both lead to the
            // same cast-resume check.
            collectWhileInState(playHistoryRepository.getRecentVideoHistory()) { homeViewModelSpecCastResume(this) }
            collectWhileInState(castPendingColdStartResume()) { homeViewModelSpecCastResume(this) }
            // Entering Loading (start-up, or RetryLoadCategories below) runs loadCategories.
            condition({ it.categoriesLoadState is CategoriesLoadState.Loading }) {
                onEnter { loadCategories(this) }
            }
            on<HomeAction.RetryLoadCategories>(ExecutionPolicy.CancelPrevious) {
                mutate { copy(categoriesLoadState = CategoriesLoadState.Loading) }
            }
            on<HomeAction.Content.Refresh>(ExecutionPolicy.CancelPrevious) { noChange() }
            on<HomeAction.Content.Load>(ExecutionPolicy.CancelPrevious) { noChange() }
            // drop(1) 跳过计数初值
            collectWhileInState(transportRecoveryCount.drop(1)) { onTransportRecovered(this, "transport_recovered") }
            // A transport reconnect and the core's first ready are both handled as recoveries,
            // with different trigger labels in the log.
            collectWhileInState(coreFirstReadyCount.drop(1)) { onTransportRecovered(this, "core_ready") }
            // Entered each time the selected category turns to an error.
            condition({ currentErrorCategoryId(it) != null }) {
                onEnter { reloadErrorContentAfterSettle(this) }
            }
            on<HomeAction.CategoriesRefreshed>(ExecutionPolicy.CancelPrevious) { refreshed ->
                // A refresh started under another snapshot owner (another login) is dropped.
                if (refreshed.owner != currentSnapshotOwner()) noChange()
                else mutate { withRefreshedCategories(refreshed.categories) }
            }
            // Both onEnter blocks run when the top-level state is entered: one starts the tab
            // snapshot writer, the other the startup prefetch.
            onEnter {
                launchTabsSnapshotWriter()
                noChange()
            }
            onEnter {
                launchStartupPrefetch()
                noChange()
            }
            on<HomeAction.RefetchPopupNotices>(ExecutionPolicy.CancelPrevious) { checkPopupNotices(this, it.onHomeVisible) }
            // The first notice check; refetches come through RefetchPopupNotices.
            onEnter { checkPopupNotices(this, null) }
            on<HomeAction.CloseNotice>(ExecutionPolicy.CancelPrevious) { homeViewModelSpecCloseNotice(this, it) }
            // Runs once, when first-screen content settles before isFirstScreenSettled is set.
            condition(::isFirstScreenContentJustSettled) {
                onFirstScreenContentSettled()
            }
            condition(::shouldWaitNoticeForFirstScreen) {
                onWaitNoticeForFirstScreen()
            }
            on<HomeAction.NoticePresented>(ExecutionPolicy.CancelPrevious) {
                // The notices shown are remembered (read version, date, watermark), so the next check leaves them out.
                rememberPopupNoticesUseCase(snapshot.popupNotices)
                mutate { copy(noticeDialogShown = true) }
            }
            on<HomeAction.NoticePresentationCompleted>(ExecutionPolicy.CancelPrevious) { homeViewModelSpecNoticePresented(this, it) }
            on<HomeAction.CustomPopupShown>(ExecutionPolicy.CancelPrevious) { homeViewModelSpecCustomPopup(this, it) }
            on<HomeAction.CustomPopupFinished>(ExecutionPolicy.CancelPrevious) { handleCustomPopupFinished(this@HomeViewModel, this, it) }
            on<HomeAction.UserInteracted>(ExecutionPolicy.CancelPrevious) { handleUserInteracted(this, it) }
            on<HomeAction.CloseVipRedeem>(ExecutionPolicy.CancelPrevious) { handleCloseVipRedeem(this, it) }
            on<HomeAction.WatchVipReward>(ExecutionPolicy.CancelPrevious) {
                watchVipRewardAd()
                noChange()
            }
            on<HomeAction.RefreshVipRedeemQuota>(ExecutionPolicy.CancelPrevious) {
                refreshVipRedeemQuota(force = true)
                noChange()
            }
            on<HomeAction.ResumeVipRedeemQuota>(ExecutionPolicy.CancelPrevious) {
                refreshVipRedeemQuota()
                noChange()
            }
            on<HomeAction.VipRedeemQuotaLoaded>(ExecutionPolicy.CancelPrevious) { handleVipRedeemQuotaLoaded(this@HomeViewModel, this, it) }
            on<HomeAction.DismissContinueWatching>(ExecutionPolicy.CancelPrevious) { handleDismissContinueWatching(this@HomeViewModel, this, it) }
            on<HomeAction.ConfirmCastResume>(ExecutionPolicy.CancelPrevious) { handleConfirmCastResume(this@HomeViewModel, this, it) }
            condition(::isContinueWatchingPresented) {
                onContinueWatchingPresented()
            }
            on<HomeAction.SplashOverlayCompleted>(ExecutionPolicy.CancelPrevious) { SplashOverlayCompletedSpec(this@HomeViewModel)(this, it) }
            condition({ it.shouldRequestHomeInterstitial }) {
                onEnter { HomeInterstitialRequestingSpec()(this) }
            }
            condition({ it.shouldExecuteHomeInterstitial }) {
                onEnter { HomeInterstitialFirstFillSpec(this@HomeViewModel)(this) }
            }
            condition({ it.shouldAttemptHomeInterstitialMakeup }) {
                onEnter { HomeInterstitialRefillSpec(this@HomeViewModel)(this) }
            }
            condition({ it.shouldRequestAdFreeIncentive }) {
                onEnter { AdFreeIncentiveStartSpec(this@HomeViewModel)(this) }
            }
            on<HomeAction.ChangeScreenActive>(ExecutionPolicy.CancelPrevious) { action -> mutate { copy(isScreenActive = action.active) } }
            on<HomeAction.ChangeAppForeground>(ExecutionPolicy.CancelPrevious) { action -> mutate { copy(isAppForeground = action.foreground) } }
            on<HomeAction.ChangeListSettled>(ExecutionPolicy.CancelPrevious) { action ->
                val deferred = listSettleGate.changeSettled(action.categoryId, action.settled)
                if (deferred.isEmpty()) noChange() else mutate { withDeferredContents(this, deferred) }
            }
            // Entered each time the screen is both active and foregrounded, so every return to a
            // visible home runs onHomeVisible.
            condition({ it.isScreenActive && it.isAppForeground }) {
                onEnter { onHomeVisible(this) }
            }
            // While the screen is active with a session key, the unread count is loaded again each
            // time the key changes.
            condition({ it.isScreenActive && it.subscriptionAuthSessionKey != null }) {
                reenterOnSubscriptionAuthSessionChange()
            }
            on<HomeAction.SubscriptionUnreadLoaded>(ExecutionPolicy.CancelPrevious) { loaded ->
                // A count fetched under an earlier session is dropped.
                if (loaded.authSessionKey != snapshot.subscriptionAuthSessionKey) noChange()
                else mutate { copy(subscriptionUnreadCount = loaded.count) }
            }
            condition(::isDeferredNoticeShowable) {
                onDeferredNoticeShowable()
            }
            // The prompt was closed without the reward: the once-per-start incentive stays spent.
            on<HomeAction.AdFreeIncentiveReleased>(ExecutionPolicy.CancelPrevious) { noChange() }
            // The prompt was withdrawn before it reported: the incentive may be scheduled again.
            on<HomeAction.AdFreeIncentiveWithdrawn>(ExecutionPolicy.CancelPrevious) { mutate { copy(isAdFreeRestoreLoading = false) } }
            // The reward was granted: the membership (ad-free) and the redeem quota are read again.
            on<HomeAction.AdFreeIncentiveCompleted>(ExecutionPolicy.CancelPrevious) {
                backgroundScope.launch { refreshMembership() }
                refreshVipRedeemQuota(force = true)
                noChange()
            }
            on<HomeAction.SelectCategory>(ExecutionPolicy.CancelPrevious) { action -> mutate { copy(categoryIndex = action.index) } }
            // Everything that needs a loaded tab list, including the content sub-machine, is
            // scoped to this condition.
            condition(::isCategoriesLoaded) {
                onCategoriesLoaded()
            }
        }
    }

    /**
     * The transport came back (a reconnect, or the core's first ready after a wait): a notice fetch
     * that failed on the transport is retried, and the current category's error content is
     * reloaded once.
     */
    private fun onTransportRecovered(state: ChangeableState<HomeState>, trigger: String): ChangedState<HomeState> {
        requestNoticeRefetchIfFailed(NoticeRefetchTrigger.TransportConnected)
        val current = state.snapshot
        // Only the selected category is reloaded, and only when it is in an error state.
        val categoryId = currentErrorCategoryId(current)
        val error = categoryId?.let { current.categoryContents[it] as? CategoryContentState.Error }
        if (categoryId != null && error != null) reloadErrorContentOnce(categoryId, error, trigger)
        return state.noChange()
    }

    /**
     * The current category turned to an error: after [contentErrorSettleReloadMillis] it is reloaded
     * once, unless the transport is down (its recovery reloads it then).
     */
    private suspend fun reloadErrorContentAfterSettle(state: ChangeableState<HomeState>): ChangedState<HomeState> {
        // A positive settle delay gives a quick recovery a chance first. Zero reloads at once.
        if (contentErrorSettleReloadMillis > 0) delay(contentErrorSettleReloadMillis)
        // State is read again after the delay, since the error may have cleared or the selected
        // tab may have changed.
        val current = this.state.value
        val categoryId = currentErrorCategoryId(current) ?: return state.noChange()
        val error = current.categoryContents[categoryId] as? CategoryContentState.Error ?: return state.noChange()
        if (shouldDeferContentReloadToTransport()) {
            logger.i { "content_auto_reload_deferred page=home category=$categoryId trigger=error_settled reason=transport_down" }
        } else {
            reloadErrorContentOnce(categoryId, error, "error_settled")
        }
        return state.noChange()
    }

    /** The home became visible in the foreground: pending refreshes and a failed notice fetch catch up. */
    private suspend fun onHomeVisible(state: ChangeableState<HomeState>): ChangedState<HomeState> {
        // The notice refetch and the reconnect policy are poked first. The purge refresh comes
        // last, since it may suspend on a categories refresh and a silent content refresh.
        requestNoticeRefetchIfFailed(NoticeRefetchTrigger.Visible)
        reconnectRefresh.onVisible()
        refreshPurgedCachesIfVisible()
        return state.noChange()
    }

    /** Fetches the subscriptions' unread count for the current session; a guest has none. */
    private suspend fun loadSubscriptionUnread(state: ChangeableState<HomeState>): ChangedState<HomeState> {
        // Without a session key there is nothing to load. A guest gets an unread count of 0 under
        // the current key.
        val sessionKey = state.snapshot.subscriptionAuthSessionKey ?: return state.noChange()
        if (authRepository.loginState.value !is LoginState.LoggedIn) {
            dispatchAction(HomeAction.SubscriptionUnreadLoaded(sessionKey, 0))
            return state.noChange()
        }
        // A failed fetch dispatches nothing. Example: a count of 3000000000 is clamped to
        // 2147483647, and a negative count to 0.
        getUnreadCountUseCase().onRight { count ->
            dispatchAction(
                HomeAction.SubscriptionUnreadLoaded(sessionKey, count.coerceIn(0L, Int.MAX_VALUE.toLong()).toInt()),
            )
        }
        return state.noChange()
    }

    /** The VIP redeem cell: watches the reward ad for VIP, then re-reads the redeem quota. */
    private fun watchVipRewardAd() {
        // The outcome flow is collected to its end, and only failures show a message. The quota is
        // then forced to refresh whatever the outcome.
        backgroundScope.launch {
            adTaskRewardRunner.run(AdTaskCode.WatchAdGetVip).collect { outcome ->
                if (outcome is AdTaskOutcome.Failed) poseEffect(HomeEffect.ShowMessage(outcome.message))
            }
            refreshVipRedeemQuota(force = true)
        }
    }

    // 订阅鉴权会话变化时重新进入。
    private fun ConditionBuilder<HomeState, HomeState, HomeAction>.reenterOnSubscriptionAuthSessionChange() {
        // The block restarts each time subscriptionAuthSessionKey changes, which reloads the
        // unread count for the new session.
        untilIdentityChanges({ it.subscriptionAuthSessionKey }) {
            onEnter { loadSubscriptionUnread(this) }
        }
    }

    // 延后到回首页才展示的公告：首页可见、前台且无其它叠加层时展示。
    private fun isDeferredNoticeShowable(state: HomeState): Boolean =
        state.isNoticeDeferredToHomeReturn && state.isScreenActive && state.isAppForeground &&
            !state.isOtherHomeOverlayBusy

    private fun ConditionBuilder<HomeState, HomeState, HomeAction>.onDeferredNoticeShowable() {
        // Clearing the flag ends the deferral once the home is visible, foregrounded and free of
        // other overlays.
        onEnter { mutate { copy(isNoticeDeferredToHomeReturn = false) } }
    }

    private fun isCategoriesLoaded(state: HomeState): Boolean =
        state.categoriesLoadState is CategoriesLoadState.Loaded

    private fun ConditionBuilder<HomeState, HomeState, HomeAction>.onCategoriesLoaded() {
        // On every entry into the loaded state, the tab snapshot warmup is started and a seeded
        // tab list gets its network refresh.
        onEnter {
            launchTabSnapshotWarmup()
            startSeededCategoriesRefresh()
            noChange()
        }
        on<HomeAction.CategoryContentPrefetched>(ExecutionPolicy.CancelPrevious) { prefetched ->
            // A category that has been loaded or is being shown meanwhile keeps its own content.
            if (!isPrefetchFillable(snapshot, prefetched.categoryId, snapshot.categoryContents[prefetched.categoryId])) {
                noChange()
            } else {
                mutate {
                    copy(
                        categoryContents = categoryContents +
                            (prefetched.categoryId to CategoryContentState.Content.Loaded(prefetched.content)),
                    )
                }
            }
        }
        on<HomeAction.TabSnapshotsWarmed>(ExecutionPolicy.CancelPrevious) { warmed ->
            // Only tabs still Idle take the snapshot; it shows at once while the tab refreshes.
            val fills = warmed.contents.filterKeys { snapshot.categoryContents[it] == CategoryContentState.Idle }
            if (fills.isEmpty()) {
                noChange()
            } else {
                mutate {
                    copy(
                        categoryContents = categoryContents +
                            fills.mapValues { (_, content) -> CategoryContentState.Content.Refreshing(content) },
                    )
                }
            }
        }
        // 分类切换后重启该分类的内容子状态机。
        untilIdentityChanges({ it.categoryIndex }) {
            startCategoryContentStateMachine(this)
        }
    }

    private fun ConditionBuilder<HomeState, HomeState, HomeAction>.onStartupConditionMet() {
        onEnter { noChange() }
    }

    // True only for the first settle, because isFirstScreenSettled is read as already false.
    private fun isFirstScreenContentJustSettled(state: HomeState): Boolean =
        !state.isFirstScreenSettled && state.isFirstScreenContentSettledNow

    private fun ConditionBuilder<HomeState, HomeState, HomeAction>.onFirstScreenContentSettled() {
        onEnter { homeViewModelSpecNoticeGate(this) }
    }

    private fun shouldWaitNoticeForFirstScreen(state: HomeState): Boolean =
        state.shouldWaitNoticeForFirstScreen

    private fun ConditionBuilder<HomeState, HomeState, HomeAction>.onWaitNoticeForFirstScreen() {
        onEnter { homeViewModelSpecNoticeTimeout(this) }
    }

    private fun isContinueWatchingPresented(state: HomeState): Boolean =
        state.isContinueWatchingPresented

    private fun ConditionBuilder<HomeState, HomeState, HomeAction>.onContinueWatchingPresented() {
        onEnter { ContinueWatchingPromptSpec(this@HomeViewModel)(this) }
    }

    private fun startCategoryContentStateMachine(builder: IdentityBuilder<HomeState, HomeState, HomeAction>) {
        // 子状态机所属分类，回写状态时用于定位。
        var categoryId: String? = null
        builder.onEnterStartStateMachine(
            {
                // Runs inside the loaded-categories condition, so the cast holds. The selected
                // tab's category seeds the machine.
                val category =
                    (snapshot.categoriesLoadState as CategoriesLoadState.Loaded).categories[snapshot.categoryIndex]
                categoryId = category.id
                CategoryContentStateMachine(
                    categoryId = category.id,
                    getCategoryContentUseCase = getCategoryContentUseCase,
                    getRecommendationsUseCase = getRecommendationsUseCase,
                    onMessage = { message -> showContentMessageIfVisible(category.id, message) },
                    initialState = snapshot.categoryContents[category.id] ?: CategoryContentState.Idle,
                    onContentResponse = { result ->
                        markFirstContentResponse()
                        firstScreenTrace.mark(
                            HomeFirstScreenPoint.ContentResponseReceived,
                            "category=${category.id} result=$result",
                        )
                        // 仅完成等待同一分类的重连刷新。
                        reconnectRefreshWaiter.value
                            ?.takeIf { it.categoryId == category.id }
                            ?.result
                            ?.complete(result == "ok")
                    },
                    consumeSkeletonCredit = { skeletonMinVisibleCredit.consume() },
                    firstLoadRetryBackoffMillis = {
                        if (networkMonitor.isOnline.value) contentRetryBackoffMillis else emptyList()
                    },
                    firstLoadTimeoutRetryBackoffMillis = {
                        if (networkMonitor.isOnline.value) contentTimeoutRetryBackoffMillis else emptyList()
                    },
                    onFirstLoadRetry = { retry, waitMs, reason ->
                        if (reason == "timeout") {
                            // A timeout retry on the first load marks it timed out.
                            // launchStartupPrefetch then skips the neighbour prefetch to avoid
                            // adding load.
                            firstLoadTimedOut = true
                        }
                        logger.i {
                            "content_retry page=home category=${category.id} reason=$reason retry=$retry/" +
                                "${contentRetryBackoffMillis.size} waitMs=$waitMs"
                        }
                    },
                    isAwaitingChannel = {
                        RdicStartupConnectState.isAwaitingFirstConnect || coreFirstReadyCount.value == 0
                    },
                    awaitChannelSettled = { coreFirstReadyCount.first { it > 0 } },
                    channelWaitCapMillis = contentChannelWaitCapMillis,
                    onTimeoutDeferred = { waitedMs ->
                        logger.i {
                            "content_timeout_deferred page=home category=${category.id} waitedMs=$waitedMs " +
                                "capMs=$contentChannelWaitCapMillis coreReady=${coreFirstReadyCount.value > 0}"
                        }
                    },
                    onFirstLoadRetryBudgetExhausted = { elapsedMs, budgetMs ->
                        logger.i {
                            "content_retry_budget_exhausted page=home category=${category.id} " +
                                "elapsedMs=$elapsedMs budgetMs=$budgetMs"
                        }
                    },
                    onResponseParseGrace = { waitedMs, done ->
                        logger.i {
                            "content_timeout_parse_grace page=home category=${category.id} waitedMs=$waitedMs done=$done"
                        }
                    },
                    onFirstLoadPartsRetry = { retry, kept, refetch ->
                        logger.i {
                            "content_retry_parts page=home category=${category.id} retry=$retry keep=$kept " +
                                "refetch=$refetch"
                        }
                    },
                    onContentPartial = { reason ->
                        logger.i { "content_partial page=home category=${category.id} reason=$reason" }
                    },
                    onBannerBackfill = { attempts, filled ->
                        logger.i {
                            "content_banner_backfill page=home category=${category.id} attempts=$attempts filled=$filled"
                        }
                    },
                    onFirstLoadResponseArrived = { op ->
                        if (op == "home.load") {
                            markFirstContentResponse()
                        }
                    },
                    loadOnStart = loadContentOnStart,
                    onLoadOnStart = {
                        logger.i {
                            "content_load_start page=home category=${category.id} trigger=vm " +
                                "+${firstScreenElapsedMs()}ms"
                        }
                    },
                    onGuessPageLoaded = { films ->
                        // 预取前 6 个不重复的非空封面。
                        val coverUrls = films.asSequence()
                            .map { it.coverUrl }
                            .filter { it.isNotBlank() }
                            .distinct()
                            .take(6)
                            .toList()
                        if (coverUrls.isNotEmpty()) {
                            prefetchScope.launch { prefetchCoverImages(coverUrls) }
                        }
                    },
                )
            },
            { action ->
                if (action !is HomeAction.Content) {
                    null
                } else {
                    when (action) {
                        is HomeAction.Content.Refresh ->
                            CategoryContentAction.Refresh(action.categoryId, action.userInitiated)
                        is HomeAction.Content.Load -> CategoryContentAction.Load(action.categoryId)
                        is HomeAction.Content.LoadMore -> CategoryContentAction.LoadMore(action.categoryId)
                        else -> null
                    }
                }
            },
        ) { categoryContentState ->
            val id = categoryId
            if (id == null) {
                noChange()
            } else {
                mutate { copy(categoryContents = categoryContents + (id to categoryContentState)) }
            }
        }
    }

    // Set by watchHomeInterstitialOnScreen once the interstitial is seen on screen.
    internal val homeInterstitialSeenOnScreen: AtomicBoolean = atomic(false)
    override val initialize: FlowReduxStateMachineFactory<HomeState, HomeAction>.() -> Unit = initialize()
    override val spec: FlowReduxBuilder<HomeState, HomeAction>.() -> Unit = spec()

    /** Kicks off a background categories refresh once after the screen was seeded from a snapshot. */
    internal fun startSeededCategoriesRefresh() {
        // The flag is consumed here, so a seeded tab list starts at most one network refresh.
        if (!seededFromSnapshot) return
        seededFromSnapshot = false
        if (firstScreenStartMark == null) {
            firstScreenStartMark = TimeSource.Monotonic.markNow()
        }
        firstScreenTrace.mark(HomeFirstScreenPoint.CategoriesResponseReceived, "result=snapshot")
        val categoriesRefreshJob = this.categoriesRefreshJob
        // A refresh already running is kept rather than cancelled.
        if (categoriesRefreshJob != null && categoriesRefreshJob.isActive) return
        refreshCategoriesInBackground(if (seededBaselineOnly) categoriesRetryBackoffMillis else emptyList())
    }

    internal val listSettleGate = HomeListSettleGate()

    // The overlay's shown events carry the request's correlation id; the page event replays its
    // latest id to a late collector.
    private suspend fun awaitHomeInterstitialShown(correlationId: String): String =
        merge(adOverlay.adShownEvents, adOverlay.adPageShownEvents).first { it == correlationId }

    // A failed cover prefetch is only logged.
    private suspend fun prefetchCoverImages(urls: List<String>) {
        runCatching { imagePrewarmer.prewarm(urls) }
            .onFailure { throwable ->
                if (throwable is CancellationException) throw throwable
                logger.w(throwable) { "预取封面失败：count=${urls.size}" }
            }
    }

    /** Marks the home interstitial as seen once it shows up on screen within 60 seconds. */
    internal fun watchHomeInterstitialOnScreen(correlationId: String) {
        backgroundScope.launch(coroutineDispatcher) {
            // An interstitial that does not show within 60 s leaves the flag untouched.
            val shownId = withTimeoutOrNull(60000L) {
                awaitHomeInterstitialShown(correlationId)
            }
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
            // A list that changed since it was held back is left alone. Example: the shown entry
            // was Loading but is now Error, so its deferred target is dropped.
            if (categoryContents[key] == value.shown) {
                categoryContents = categoryContents + (key to value.target)
            }
        }
        // When nothing was revealed, the same state instance is returned, which avoids a needless
        // copy.
        if (categoryContents === state.categoryContents) return state
        return state.copy(categoryContents = categoryContents)
    }

    /**
     * The home page left composition: the ad-free incentive prompt it scheduled and that has not
     * reported yet is withdrawn, so it does not come up over a page that is gone.
     */
    fun clearScheduledHomePopups() {
        val job = adFreeIncentiveJob ?: return
        adFreeIncentiveJob = null
        if (job.isActive) {
            logger.i { "AdFreeIncentive｜首页离开,撤掉还没结果的免广告激励提示" }
            // Noted so reconcilePresentedPopups can undo the presented mark when the home page
            // comes back.
            adFreeIncentiveWithdrawn = true
            job.cancel()
        }
    }

    /**
     * The home page resumed: a prompt withdrawn by [clearScheduledHomePopups] no longer counts as
     * presented, so the state machine may schedule it again once the home is visible and idle.
     */
    fun reconcilePresentedPopups() {
        if (!adFreeIncentiveWithdrawn) return
        adFreeIncentiveWithdrawn = false
        // Dispatched only while the restore-loading flag is still on. The AdFreeIncentiveWithdrawn
        // handler clears it.
        if (state.value.isAdFreeRestoreLoading) dispatchAction(HomeAction.AdFreeIncentiveWithdrawn)
    }

    override val stateMachineDispatcher: CoroutineDispatcher
        get() = coroutineDispatcher

    override fun onCleared() {
        // prefetchScope lives outside backgroundScope and is cancelled here with the quota
        // coordinator before the base cleanup.
        prefetchScope.cancel()
        vipRedeemQuotaRefreshCoordinator.cancel()
        super.onCleared()
    }

    /** 画面上の最初のフレーム seed とその所有者を一組として持つ。 */
    class OwnedSnapshotSeed(
        val seed: HomeFirstFrameSeeder.Seed,
        val owner: String?,
    )

    private val getPopupNoticesUseCase by inject<GetPopupNoticesUseCase>()

    // Falls back to CustomPopupSlot.None when no slot is registered.
    internal val customPopupSlot: CustomPopupSlot by lazy {
        getKoin().getOrNull<CustomPopupSlot>() ?: CustomPopupSlot.None
    }
    private val getUnreadCountUseCase by inject<GetUnreadCountUseCase>()
    private val authRepository by inject<AuthRepository>()
    private val getCategoriesUseCase by inject<GetCategoriesUseCase>()
    private val getCachedCategoriesUseCase by inject<GetCachedCategoriesUseCase>()
    private val networkMonitor by inject<DownloadNetworkMonitor>()
    private val getGuidesUseCase by inject<GetGuidesUseCase>()
    private val getCategoryContentUseCase by inject<GetCategoryContentUseCase>()

    private val imagePrewarmer by inject<CategoryImagePrewarmer>()

    internal val playHistoryRepository by inject<PlayHistoryRepository>()
    private val getRecommendationsUseCase by inject<GetRecommendationsUseCase>()

    private val getTaskListUseCase by inject<GetTaskListUseCase>()

    internal val adFreeIncentiveOverlay by inject<AdFreeIncentiveOverlay>()

    private val adTaskRewardRunner by inject<AdTaskRewardRunner>()

    private val adOverlay by inject<RewardedAdOverlay>()

    // Written each time notices are fetched. It is true only when they wait for another overlay to
    // end.
    private val noticeDeferredByOverlay: AtomicBoolean = atomic(false)

    private val firstScreenSnapshots: HomeFirstScreenSnapshots? by lazy {
        getKoin().getOrNull<HomeFirstScreenSnapshots>()
    }

    // Marks when the splash overlay completed. While it is null, notices never count as arriving
    // late.
    internal val splashOverlayCompletedMark: AtomicRef<TimeSource.Monotonic.ValueTimeMark?> =
        atomic<TimeSource.Monotonic.ValueTimeMark?>(null)

    // State update when no notices were obtained: the notice slot may go to the custom popup.
    private fun HomeState.onNoticesUnavailable(candidate: PopupCandidate?): HomeState {
        val sinceSplashEndMs = splashOverlayCompletedMark.value?.elapsedNow()?.inWholeMilliseconds
        if (customPopupWinsNoticeSlot(
                candidate,
                false,
                hasUserInteracted && sinceSplashEndMs != null && sinceSplashEndMs > noticeLateDeferMillis,
            )
        ) {
            logger.i {
                "NoticeGate\uff5c\u516c\u544a\u6ca1\u53d6\u5230\uff0c\u516c\u544a\u4f4d\u7ed9\u81ea\u5b9a\u4e49\u5f39\u7a97 " +
                    "${candidate?.scriptId}@${candidate?.version}"
            }
            return copy(
                noticesChecked = true,
                noticeSlotReleased = false,
                customPopupCandidate = candidate,
                customPopupOwnsNoticeSlot = true,
            )
        }
        return copy(
            noticesChecked = true,
            noticeSlotReleased = true,
        )
    }

    // State update once notices are fetched: either the custom popup takes the slot,
    // or the notices are shown now or deferred.
    private fun HomeState.onNoticesFetched(
        refetchedBusy: Boolean?,
        candidate: PopupCandidate?,
        notices: List<PopupNotice>,
        customPopupPriority: Boolean,
        noticesToRecordYield: List<*>,
        refetch: Boolean,
        recordNoticeYield: suspend CoroutineScope.() -> Unit,
    ): HomeState {
        val sinceSplashEndMs = splashOverlayCompletedMark.value?.elapsedNow()?.inWholeMilliseconds
        // Example: the user has interacted, the splash ended 800 ms ago and noticeLateDeferMillis
        // is 500, so the notices are late.
        val lateInteracted =
            hasUserInteracted && sinceSplashEndMs != null && sinceSplashEndMs > noticeLateDeferMillis
        // Only the first check, where refetchedBusy is null, may hand the notice slot to the
        // custom popup.
        if (refetchedBusy == null &&
            customPopupWinsNoticeSlot(candidate, notices.isNotEmpty(), lateInteracted, customPopupPriority)
        ) {
            logger.i {
                "NoticeGate\uff5c\u516c\u544a\u4f4d\u7ed9\u81ea\u5b9a\u4e49\u5f39\u7a97 " +
                    "${candidate?.scriptId}@${candidate?.version} notices=${notices.size} " +
                    "beforeNotice=${candidate?.beforeNotice}"
            }
            if (noticesToRecordYield.isNotEmpty()) {
                // The yield is recorded on Dispatchers.IO in backgroundScope, so the reducer does
                // not wait for it.
                noticeYieldRecordJob = backgroundScope.launch(Dispatchers.IO, block = recordNoticeYield)
            }
            return copy(
                noticesChecked = true,
                showNoticePopup = false,
                noticeSlotReleased = false,
                popupNotices = emptyList(),
                noticeDeferred = false,
                customPopupCandidate = candidate,
                customPopupOwnsNoticeSlot = true,
                noticesBehindCustomPopup = notices,
            )
        }
        // The defer reason is chosen only when there are notices. A refetch uses
        // refetchedNoticeDeferReason; the first check defers only when late.
        val reason = if (notices.isNotEmpty()) {
            if (refetchedBusy != null) {
                refetchedNoticeDeferReason(refetchedBusy == true, lateInteracted)
            } else if (lateInteracted) {
                NoticeDeferReason.LateInteracted
            } else {
                null
            }
        } else {
            null
        }
        val deferred = reason != null
        // Overwritten on every fetch, so a previous overlay deferral does not linger.
        noticeDeferredByOverlay.value = reason == NoticeDeferReason.OverlayBusy
        if (deferred) {
            logger.i {
                val outcome = if (reason == NoticeDeferReason.OverlayBusy) {
                    "\u7b49\u522b\u7684\u6d6e\u5c42\u7ed3\u675f"
                } else {
                    "\u5ef6\u5230\u56de\u9996\u9875"
                }
                "NoticeGate\uff5c\u516c\u544a\u665a\u56de sinceSplashEndMs=$sinceSplashEndMs " +
                    "userInteracted=$hasUserInteracted refetch=$refetch reason=${reason?.logName} \u21d2 $outcome"
            }
        }
        // Notices show only when present and not deferred. An empty list releases the notice slot
        // to later overlays.
        return copy(
            noticesChecked = true,
            showNoticePopup = notices.isNotEmpty() && !deferred,
            noticeSlotReleased = notices.isEmpty(),
            popupNotices = notices,
            noticeDeferred = deferred,
        )
    }

    // 重取的公告：有别的浮层在占屏时等它结束，否则晚到且用户已操作时延到回首页。
    private fun refetchedNoticeDeferReason(busy: Boolean, lateInteracted: Boolean): NoticeDeferReason? = when {
        busy -> NoticeDeferReason.OverlayBusy
        lateInteracted -> NoticeDeferReason.LateInteracted
        else -> null
    }

    // Banner images first, then up to 6 distinct film covers.
    private fun collectPrewarmImageUrls(model: CategoryContentUiModel): List<String> =
        model.banners.map { it.imageUrl }.filter { it.isNotBlank() } +
            model.videoModules.asSequence()
                .flatMap { it.films.asSequence() }
                .map { it.coverUrl }
                .filter { it.isNotBlank() }
                .distinct()
                .take(6)
                .toList()

    private fun currentContentCategoryIdIfRefreshFailed(): String? {
        val current = state.value
        val loaded = current.categoriesLoadState as? CategoriesLoadState.Loaded ?: return null
        val id = loaded.categories.getOrNull(current.categoryIndex)?.id ?: return null
        val content = current.categoryContents[id] as? CategoryContentState.Content.Loaded ?: return null
        // Only Loaded content whose refresh failed counts. Loading, Error and other states give
        // null.
        return if (content.refreshFailed) id else null
    }

    private fun currentSnapshotOwner(): String? =
        runCatching { firstScreenSnapshots?.currentOwner() }.getOrNull()

    // Set by a network restore during a categories refresh. The refresh consumes it when it ends
    // with no categories.
    internal val categoriesRetryAfterRestore = atomic(false)

    /**
     * 后台刷新频道列表：失败按 [backoffMillis] 重试（空表即不重试）；取到非空列表时连同「推荐」页签派发
     * [HomeAction.CategoriesRefreshed]，否则记下失败，留给网络恢复时再刷。
     */
    internal fun refreshCategoriesInBackground(backoffMillis: List<Long> = emptyList()) {
        // A running refresh is cancelled, so only the latest one can dispatch a list.
        categoriesRefreshJob?.cancel()
        // The owner at start is stamped on the result, so the reducer drops a list fetched under
        // an earlier login.
        val owner = currentSnapshotOwner()
        categoriesRefreshJob = backgroundScope.launch {
            var result = fetchCategoriesOnce()
            // Example: backoff [1000, 2000] and repeated failures give three fetches, waiting 1 s
            // and then 2 s. A null result from the timeout also counts as a failure.
            for ((index, delayMillis) in backoffMillis.withIndex()) {
                if (result?.isRight() == true) break
                logger.i {
                    "categories_retry page=home attempt=${index + 1}/${backoffMillis.size} " +
                        "reason=${categoriesRetryReason(result)} waitMs=$delayMillis"
                }
                delay(delayMillis)
                result = fetchCategoriesOnce()
            }
            // A Left result, a timeout and an empty list all end with no categories.
            val categories = result?.getOrNull()?.categories?.map { category -> category.toUiModel() }.orEmpty()
            logger.i {
                "categories_refresh page=home result=${categoriesOutcomeLabel(result == null, result?.isRight() == true)} " +
                    "count=${categories.size}"
            }
            if (categories.isNotEmpty()) {
                categoriesBackgroundRefreshFailed.value = false
                // The recommend tab is put back in front, since the network list does not contain
                // it.
                dispatchAction(HomeAction.CategoriesRefreshed(listOf(recommendChannelTab()) + categories, owner))
            } else {
                categoriesBackgroundRefreshFailed.value = true
                // A network restore during this refresh asked for one more try once it ended.
                if (categoriesRetryAfterRestore.compareAndSet(expect = true, update = false)) {
                    // The follow-up refresh uses the full categoriesRetryBackoffMillis, even if
                    // this one had no retries.
                    refreshCategoriesInBackground(categoriesRetryBackoffMillis)
                }
            }
        }
    }

    private suspend fun fetchNoticePlanOnce(): Either<NoticeListError, PopupNoticePlan> = getPopupNoticesUseCase()

    /** 「推荐」页签：固定在频道列表首位，id 为 "99"。 */
    private fun recommendChannelTab(): CategoryUiModel = CategoryUiModel(id = "99", name = "推荐", alias = "")

    // Null on timeout; any other failure is logged and mapped to GenericError.Unknown.
    private suspend fun fetchCategoriesOnce(): Either<GenericError, CategoriesResult>? =
        withTimeoutOrNull(15_000L) {
            try {
                getCategoriesUseCase()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                logger.w(e) { "categories_fetch_crash_caught page=home error=${e::class.simpleName}" }
                GenericError.Unknown.left()
            }
        }

    internal fun firstScreenElapsedMs(): Long =
        firstScreenStartMark?.elapsedNow()?.inWholeMilliseconds ?: -1L
}
