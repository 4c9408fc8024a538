package com.yy.myuko.shared.presentation.screen.main.home

import com.freeletics.flowredux2.ConditionBuilder
import com.freeletics.flowredux2.ExecutionPolicy
import com.freeletics.flowredux2.IdentityBuilder
import com.yy.myuko.component.ktor.addressing.rdic.RdicStartupConnectState
import com.yy.myuko.core.ui.foundation.viewmodel.StateMachineMviViewModel
import kotlinx.atomicfu.atomic
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent

class HomeViewModel(
    private val loadContentOnStart: Boolean,
    // core 首连拉取完成计数；为 0 时内容通道仍需等待。
    internal val coreFirstReadyCount: StateFlow<Long>,
    internal val firstScreenTrace: HomeFirstScreenTrace,
    // 骨架屏最短可见时长的 credit。
    private val skeletonMinVisibleCredit: SkeletonMinVisibleCredit,
    // 内容加载失败后自动重试的退避间隔。
    private val contentRetryBackoffMillis: List<Long>,
    // 内容加载超时后自动重试的退避间隔。
    private val contentTimeoutRetryBackoffMillis: List<Long>,
) : StateMachineMviViewModel<HomeState, HomeAction, HomeEffect>(), KoinComponent {

    @Volatile
    private var firstLoadTimedOut = false
    /**
     * SupervisorJob keeps one failed cover prefetch from cancelling the others.
     * Dispatchers.Default keeps the prefetch work off the main thread.
     */
    private val prefetchScope = CoroutineScope(Dispatchers.Default + SupervisorJob())
    // 重连后等待指定分类内容回包的挂起者。
    private val reconnectRefreshWaiter = atomic<ReconnectRefreshWaiter?>(null)

    // 订阅鉴权会话变化时重新进入。
    private fun ConditionBuilder<HomeState, HomeState, HomeAction>.reenterOnSubscriptionAuthSessionChange() {
        // Each change of subscriptionAuthSessionKey cancels this block and runs it again. Entering
        // it changes no state.
        untilIdentityChanges({ it.subscriptionAuthSessionKey }) {
            onEnter { noChange() }
        }
    }

    // 延后到回首页才展示的公告：首页可见、前台且无其它叠加层时展示。
    private fun isDeferredNoticeShowable(state: HomeState): Boolean =
        state.isNoticeDeferredToHomeReturn && state.isScreenActive && state.isAppForeground &&
            !state.isOtherHomeOverlayBusy

    private fun ConditionBuilder<HomeState, HomeState, HomeAction>.onDeferredNoticeShowable() {
        // Clearing the flag makes isDeferredNoticeShowable false, so this condition is entered
        // once per deferral.
        onEnter { mutate { copy(isNoticeDeferredToHomeReturn = false) } }
    }

    private fun isCategoriesLoaded(state: HomeState): Boolean =
        state.categoriesLoadState is CategoriesLoadState.Loaded

    private fun ConditionBuilder<HomeState, HomeState, HomeAction>.onCategoriesLoaded() {
        // With CancelPrevious, a newer action of the same type cancels handling of the previous
        // one.
        onEnter { noChange() }
        on<HomeAction.CategoryContentPrefetched>(ExecutionPolicy.CancelPrevious) { noChange() }
        on<HomeAction.TabSnapshotsWarmed>(ExecutionPolicy.CancelPrevious) { noChange() }
        // 分类切换后重启该分类的内容子状态机。
        untilIdentityChanges({ it.categoryIndex }) {
            startCategoryContentStateMachine(this)
        }
    }

    private fun ConditionBuilder<HomeState, HomeState, HomeAction>.onStartupConditionMet() {
        onEnter { noChange() }
    }

    private fun isFirstScreenContentJustSettled(state: HomeState): Boolean =
        !state.isFirstScreenSettled && state.isFirstScreenContentSettledNow

    private fun ConditionBuilder<HomeState, HomeState, HomeAction>.onFirstScreenContentSettled() {
        // Setting isFirstScreenSettled makes isFirstScreenContentJustSettled false, so this runs
        // at most once.
        onEnter { mutate { copy(isFirstScreenSettled = true) } }
    }

    private fun shouldWaitNoticeForFirstScreen(state: HomeState): Boolean =
        state.shouldWaitNoticeForFirstScreen

    private fun ConditionBuilder<HomeState, HomeState, HomeAction>.onWaitNoticeForFirstScreen() {
        onEnter { noChange() }
    }

    private fun isContinueWatchingPresented(state: HomeState): Boolean =
        state.isContinueWatchingPresented

    private fun ConditionBuilder<HomeState, HomeState, HomeAction>.onContinueWatchingPresented() {
        onEnter { noChange() }
    }

    /**
     * Starts the content sub-machine for the selected category. It maps Content actions into that
     * sub-machine and writes its state back into categoryContents under the category id.
     */
    private fun startCategoryContentStateMachine(builder: IdentityBuilder<HomeState, HomeState, HomeAction>) {
        // 子状态机所属分类，回写状态时用于定位。
        var categoryId: String? = null
        builder.onEnterStartStateMachine(
            {
                // Relies on being started only while categoriesLoadState is Loaded and
                // categoryIndex is within the list; otherwise the cast or the index lookup throws.
                val category =
                    (snapshot.categoriesLoadState as CategoriesLoadState.Loaded).categories[snapshot.categoryIndex]
                // Recorded here so the state callback below knows which key to write; it stays
                // null until this factory has run.
                categoryId = category.id
                // While offline, both backoff lists are passed as empty. The content channel
                // counts as not ready while the first connect is pending or coreFirstReadyCount is
                // 0, and awaitContentChannel suspends until the count turns positive. Only a
                // reconnect waiter for this same category is completed, with true only for result
                // "ok".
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
                    consumeSkeletonMinVisibleCredit = { skeletonMinVisibleCredit.consume() },
                    retryBackoffMillis = {
                        if (networkMonitor.isOnline.value) contentRetryBackoffMillis else emptyList()
                    },
                    timeoutRetryBackoffMillis = {
                        if (networkMonitor.isOnline.value) contentTimeoutRetryBackoffMillis else emptyList()
                    },
                    onRetryScheduled = { retry, waitMs, reason ->
                        if (reason == "timeout") {
                            firstLoadTimedOut = true
                        }
                        logger.i {
                            "content_retry page=home category=${category.id} reason=$reason retry=$retry/" +
                                "${contentRetryBackoffMillis.size} waitMs=$waitMs"
                        }
                    },
                    contentChannelWaitGate = {
                        RdicStartupConnectState.isAwaitingFirstConnect || coreFirstReadyCount.value == 0L
                    },
                    awaitContentChannel = { coreFirstReadyCount.first { it > 0L } },
                    contentChannelWaitCapMillis = contentChannelWaitCapMillis,
                    onTimeoutDeferred = { waitedMs ->
                        logger.i {
                            "content_timeout_deferred page=home category=${category.id} waitedMs=$waitedMs " +
                                "capMs=$contentChannelWaitCapMillis coreReady=${coreFirstReadyCount.value > 0L}"
                        }
                    },
                    onRetryBudgetExhausted = { elapsedMs, budgetMs ->
                        logger.i {
                            "content_retry_budget_exhausted page=home category=${category.id} " +
                                "elapsedMs=$elapsedMs budgetMs=$budgetMs"
                        }
                    },
                    onTimeoutParseGrace = { waitedMs, done ->
                        logger.i {
                            "content_timeout_parse_grace page=home category=${category.id} waitedMs=$waitedMs done=$done"
                        }
                    },
                    onRetryParts = { retry, kept, refetch ->
                        logger.i {
                            "content_retry_parts page=home category=${category.id} retry=$retry keep=$kept " +
                                "refetch=$refetch"
                        }
                    },
                    onPartialContent = { reason ->
                        logger.i { "content_partial page=home category=${category.id} reason=$reason" }
                    },
                    onBannerBackfill = { attempts, filled ->
                        logger.i {
                            "content_banner_backfill page=home category=${category.id} attempts=$attempts filled=$filled"
                        }
                    },
                    onOperationCompleted = { op ->
                        if (op == "home.load") {
                            markFirstContentResponse()
                        }
                    },
                    loadOnStart = loadContentOnStart,
                    onLoadStart = {
                        logger.i {
                            "content_load_start page=home category=${category.id} trigger=vm " +
                                "+${firstScreenElapsedMs()}ms"
                        }
                    },
                    onFilmsLoaded = { films ->
                        // 预取前 6 个不重复的非空封面。
                        val coverUrls = films.asSequence()
                            .map { it.coverUrl }
                            .filter { it.isNotBlank() }
                            .distinct()
                            .take(6)
                            .toList()
                        if (coverUrls.isNotEmpty()) {
                            // Runs in prefetchScope, not in the sub-machine, so a category switch
                            // that restarts the sub-machine does not cancel prefetches already
                            // started.
                            prefetchScope.launch { prefetchCoverImages(coverUrls) }
                        }
                    },
                )
            },
            { action ->
                if (action !is HomeAction.Content) {
                    // Non-Content actions are not forwarded to the content sub-machine.
                    null
                } else {
                    // Each forwarded action keeps its own categoryId. Content subtypes not listed
                    // map to null and are dropped.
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
            // No category is known before the factory has run, so the update is dropped instead of
            // being stored under a wrong key.
            if (id == null) {
                noChange()
            } else {
                // Merges by id and keeps other categories' entries, so returning to a category
                // starts its sub-machine from its saved state instead of Idle.
                mutate { copy(categoryContents = categoryContents + (id to categoryContentState)) }
            }
        }
    }
}
