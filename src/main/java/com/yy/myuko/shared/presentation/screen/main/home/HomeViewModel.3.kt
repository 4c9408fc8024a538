package com.yy.myuko.shared.presentation.screen.main.home

import com.freeletics.flowredux2.FlowReduxStateMachineFactory
import com.freeletics.flowredux2.initializeWith
import com.yy.myuko.core.ui.foundation.viewmodel.StateMachineMviViewModel
import com.yy.myuko.feature.ad.facade.AdClient
import com.yy.myuko.shared.data.home.HomeExposureConfigRepository
import com.yy.myuko.shared.domain.ad.AdvertisingState
import com.yy.myuko.shared.domain.membership.usecase.RefreshMembershipUseCase
import com.yy.myuko.shared.domain.notice.usecase.RememberPopupNoticesUseCase
import com.yy.myuko.shared.domain.notice.usecase.ReportPopupNoticesReadUseCase
import com.yy.myuko.shared.presentation.common.ReconnectRefreshPolicy
import com.yy.myuko.shared.presentation.screen.episode.WatchAdVipBannerDecisionCache
import com.yy.myuko.shared.presentation.screen.main.home.mapper.toUiModel
import com.yy.myuko.shared.presentation.screen.main.home.model.CategoryContentUiModel
import kotlin.time.TimeSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import org.koin.core.component.KoinComponent

class HomeViewModel :
    StateMachineMviViewModel<HomeState, HomeAction, HomeEffect>(),
    KoinComponent {

    private var startupPrefetchJob: Job? = null

    private var neighbourPrefetchJob: Job? = null

    private var tabSnapshotWarmupJob: Job? = null

    private var tabsSnapshotJob: Job? = null

    // 首屏加载超时后置位，启动预取据此跳过相邻分类预取
    @Volatile
    private var firstLoadTimedOut: Boolean = false

    internal val rememberPopupNoticesUseCase by lazy { getKoin().get<RememberPopupNoticesUseCase>() }

    internal val reportPopupNoticesReadUseCase by lazy {
        getKoin().get<ReportPopupNoticesReadUseCase>()
    }

    internal val reconnectRefresh: ReconnectRefreshPolicy by lazy {
        getKoin().get<ReconnectRefreshPolicy>()
    }

    internal val refreshMembership: RefreshMembershipUseCase by lazy {
        getKoin().get<RefreshMembershipUseCase>()
    }

    internal val watchAdVipBannerCache: WatchAdVipBannerDecisionCache by lazy {
        getKoin().get<WatchAdVipBannerDecisionCache>()
    }

    /**
     * May be null when not registered, so callers must handle its absence.
     */
    private val homeExposureConfig: HomeExposureConfigRepository? by lazy {
        getKoin().getOrNull<HomeExposureConfigRepository>()
    }

    /**
     * SupervisorJob keeps one failing prefetch job from cancelling the others.
     */
    private val prefetchScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    // 初始状态：以当前登录态的订阅会话 key 构造，再用预热结果填充首帧
    private fun initialize(): FlowReduxStateMachineFactory<HomeState, HomeAction>.() -> Unit = {
        initializeWith {
            seedFirstFrameFromPrewarm(
                HomeState(
                    subscriptionSessionKey = homeSubscriptionSessionKey(authRepository.loginState.value),
                ),
            )
        }
    }

    private fun isCurrentContentRefreshing(): Boolean {
        val value = state.value
        // Returns false when categories are not loaded or the index is out of range.
        val loaded = value.categoriesLoadState as? CategoriesLoadState.Loaded ?: return false
        val id = loaded.categories.getOrNull(value.categoryIndex)?.id ?: return false
        return value.categoryContents[id] is CategoryContentState.Content.Refreshing
    }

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
        // Example: a Refreshing current category is not fillable, while a Refreshing other
        // category is. If categories are not loaded, currentId is null and any Refreshing category
        // is fillable.
        if (contentState == null || contentState is CategoryContentState.Idle) return true
        if (contentState !is CategoryContentState.Content.Refreshing) return false
        val currentId = (state.categoriesLoadState as? CategoriesLoadState.Loaded)
            ?.categories
            ?.getOrNull(state.categoryIndex)
            ?.id
        return categoryId != currentId
    }

    private fun launchNeighbourFollowPrefetch() {
        // These isActive guards make repeated calls no-ops while a job runs. A finished job is
        // replaced by a new one.
        if (neighbourPrefetchJob?.isActive == true) return
        neighbourPrefetchJob = prefetchScope.launch {
            // collectLatest cancels an in-flight prefetchAround when the neighbour signature
            // changes again, so only the latest position is prefetched.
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
        startupPrefetchJob = prefetchScope.launch {
            awaitCurrentCategoryLoaded()
            delay(1000L)
            // Checked after the delay, so a timeout flagged during the wait still suppresses the
            // prefetch.
            if (firstLoadTimedOut) {
                logger.i { "content_prefetch skipped reason=first_load_timeout" }
                return@launch
            }
            // The follow job skips the signature it sees first, so the explicit prefetchAround
            // below covers the current position.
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
            // On timeout this falls through. The Loaded check below then ends the warmup without
            // dispatching.
            withTimeoutOrNull(3000L) {
                state.first { it.categoriesLoadState is CategoriesLoadState.Loaded }
            }

            // Read once so the index and contents come from the same state. The warmed map can be
            // stale by the time it is dispatched.
            val snapshot = state.value
            val loaded = snapshot.categoriesLoadState as? CategoriesLoadState.Loaded
                ?: return@launch
            val mark = TimeSource.Monotonic.markNow()
            val warmed: Map<String, CategoryContentUiModel> = loaded.categories
                .withIndex()
                .mapNotNull { (index, category) ->
                    if (index == snapshot.categoryIndex) return@mapNotNull null
                    val current = snapshot.categoryContents[category.id] ?: CategoryContentState.Idle
                    if (current !is CategoryContentState.Idle) return@mapNotNull null
                    // A failing snapshot peek drops only that category and does not stop the
                    // others.
                    runCatching {
                        getCategoryContentUseCase.peekSnapshot(category.id)?.toUiModel()
                    }.getOrNull()?.let { category.id to it }
                }
                .toMap()
            logger.i {
                "home_snapshot warm_tabs seeded=${warmed.size} candidates=${loaded.categories.size - 1} cost_ms=${mark.elapsedNow().inWholeMilliseconds}"
            }
            // No action is sent when nothing was warmed.
            if (warmed.isNotEmpty()) dispatchAction(HomeAction.TabSnapshotsWarmed(warmed))
        }
    }

    /**
     * state 中的 tabs 快照每次变化时写入 [HomeFirstScreenSnapshots]。
     */
    internal fun launchTabsSnapshotWriter() {
        // The writer is never started without a snapshot store.
        val snapshots = firstScreenSnapshots ?: return
        if (tabsSnapshotJob?.isActive == true) return
        tabsSnapshotJob = prefetchScope.launch {
            // Writes only non-null tabs snapshots, and only when the value differs from the last
            // one.
            state.map { it.tabsSnapshot }
                .filterNotNull()
                .distinctUntilChanged()
                .collect { snapshot -> snapshots.writeSnapshot(snapshot) }
        }
    }
}
