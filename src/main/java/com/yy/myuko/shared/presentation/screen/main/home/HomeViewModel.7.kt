package com.yy.myuko.shared.presentation.screen.main.home

import com.freeletics.flowredux2.ExecutionPolicy
import com.freeletics.flowredux2.FlowReduxBuilder
import com.yy.myuko.core.ui.foundation.viewmodel.StateMachineMviViewModel
import com.yy.myuko.shared.domain.ad.AdvertisingState
import com.yy.myuko.shared.presentation.ad.TaskRewardSlotMemo
import com.yy.myuko.shared.presentation.ad.taskRewardWithheldFlow
import com.yy.myuko.shared.presentation.screen.main.home.mapper.toUiModel
import kotlinx.atomicfu.AtomicRef
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.drop
import org.koin.core.component.KoinComponent
import kotlin.time.TimeSource

class HomeViewModel : StateMachineMviViewModel<HomeState, HomeAction, HomeEffect>(
    initialState = HomeState(),
), KoinComponent {

    /** 预热首屏快照是否已取得结果（有无 seed 均算）。 */
    private var snapshotSeedResolved: Boolean = false

    /** 传输重连恢复计数。 */
    internal val transportRecoveryCount: StateFlow<Long>

    /** 传输断连状态。 */
    private val transportDown: StateFlow<Boolean>

    /** Core 首屏就绪计数。 */
    internal val coreFirstReadyCount: StateFlow<Long>

    /** 缓存清除通知流。 */
    private val cachePurges: Flow<String>

    private val firstFrameSeeder: HomeFirstFrameSeeder

    /** 网络恢复事件流。 */
    private val networkRecovery: Flow<Unit>

    /** 当前静默刷新中的分类，其内容提示不弹。 */
    private val reconnectRefreshWaiter: AtomicRef<ReconnectRefreshWaiter?>

    /** 取预热结果作首屏 seed；预热未就绪时原样返回。 */
    private fun seedFirstFrameFromPrewarm(state: HomeState): HomeState {
        // The timing covers only the takeReady call, and it is logged on every path, including the
        // pending one.
        val costMark = TimeSource.Monotonic.markNow()
        // Any exception from takeReady is treated like a prewarm that is not ready yet: the state
        // comes back unchanged and snapshotSeedResolved stays false.
        val fromPrewarm = runCatching { firstFrameSeeder.takeReady() }.getOrNull()
        val costMs = costMark.elapsedNow().inWholeMilliseconds
        return if (fromPrewarm == null) {
            logger.i {
                "home_snapshot seed src=pending cost_ms=$costMs"
            }
            state
        } else {
            // Set for every finished prewarm, including one whose seed is null, so an empty result
            // still counts as resolved.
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
        // Returns null until categories are Loaded. An out-of-range or negative tabIdx gives null
        // through getOrNull.
        val loaded = state.categoriesLoadState as? CategoriesLoadState.Loaded ?: return null
        val categoryId = loaded.categories.getOrNull(tabIdx)?.id ?: return null
        // 仅 Idle 才 peek。
        if ((state.categoryContents[categoryId] ?: CategoryContentState.Idle) !is CategoryContentState.Idle) return null
        val dto = getCategoryContentUseCase.peekSnapshot(categoryId) ?: return null
        // A snapshot that cannot be mapped to a UI model seeds nothing.
        val ui = dto.toUiModel() ?: return null
        // The snapshot is marked as Refreshing rather than as final content.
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
        // A null waiter means no silent refresh. A message for any other category than the
        // waiter's is still shown.
        val roundSilent = reconnectRefreshWaiter.value?.categoryId == categoryId
        // Both flags must be true, so a screen that is active while the app is in the background
        // only logs the message.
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

    /**
     * inState<HomeState> matches every state, so everything registered here stays active for the
     * whole state machine.
     */
    private fun spec(): FlowReduxBuilder<HomeState, HomeAction>.() -> Unit = {
        inState<HomeState> {
            // Either dependency may be null when it is not registered with Koin.
            collectWhileInState(
                taskRewardWithheldFlow(
                    getKoin().getOrNull<AdvertisingState>(),
                    getKoin().getOrNull<TaskRewardSlotMemo>(),
                ),
            ) { noChange() }
            // With CancelPrevious, a new login state cancels the handler still running for the
            // previous one.
            collectWhileInState(
                authRepository.loginState,
                ExecutionPolicy.CancelPrevious,
            ) { noChange() }
            collectWhileInState(networkRecovery) { noChange() }
            collectWhileInState(cachePurges) { noChange() }
            collectWhileInState(playHistoryRepository.getRecentVideoHistory()) { noChange() }
            collectWhileInState(castPendingColdStartResume()) { noChange() }
            // The onEnter block runs each time the predicate turns true, and its work is cancelled
            // once the predicate turns false.
            condition({ it.categoriesLoadState is CategoriesLoadState.Loading }) {
                onEnter { noChange() }
            }
            on<HomeAction.RetryLoadCategories>(ExecutionPolicy.CancelPrevious) { noChange() }
            on<HomeAction.Content.Refresh>(ExecutionPolicy.CancelPrevious) { noChange() }
            on<HomeAction.Content.Load>(ExecutionPolicy.CancelPrevious) { noChange() }
            // drop(1) 跳过计数初值
            collectWhileInState(transportRecoveryCount.drop(1)) { noChange() }
            // A StateFlow replays its current value to each new collector, so only increments
            // after collection starts get through.
            collectWhileInState(coreFirstReadyCount.drop(1)) { noChange() }
            condition({ currentErrorCategoryId(it) != null }) {
                onEnter { noChange() }
            }
            on<HomeAction.CategoriesRefreshed>(ExecutionPolicy.CancelPrevious) { noChange() }
            onEnter { noChange() }
            onEnter { noChange() }
            on<HomeAction.RefetchPopupNotices>(ExecutionPolicy.CancelPrevious) { noChange() }
            onEnter { noChange() }
            on<HomeAction.CloseNotice>(ExecutionPolicy.CancelPrevious) { noChange() }
            condition({ false }) {
                onEnter { noChange() }
            }
            condition({ false }) {
                onEnter { noChange() }
            }
            on<HomeAction.NoticePresented>(ExecutionPolicy.CancelPrevious) { noChange() }
            on<HomeAction.NoticePresentationCompleted>(ExecutionPolicy.CancelPrevious) { noChange() }
            on<HomeAction.CustomPopupShown>(ExecutionPolicy.CancelPrevious) { noChange() }
            on<HomeAction.CustomPopupFinished>(ExecutionPolicy.CancelPrevious) { noChange() }
            on<HomeAction.UserInteracted>(ExecutionPolicy.CancelPrevious) { noChange() }
            on<HomeAction.CloseVipRedeem>(ExecutionPolicy.CancelPrevious) { noChange() }
            on<HomeAction.WatchVipReward>(ExecutionPolicy.CancelPrevious) { noChange() }
            on<HomeAction.RefreshVipRedeemQuota>(ExecutionPolicy.CancelPrevious) { noChange() }
            on<HomeAction.ResumeVipRedeemQuota>(ExecutionPolicy.CancelPrevious) { noChange() }
            on<HomeAction.VipRedeemQuotaLoaded>(ExecutionPolicy.CancelPrevious) { noChange() }
            on<HomeAction.DismissContinueWatching>(ExecutionPolicy.CancelPrevious) { noChange() }
            on<HomeAction.ConfirmCastResume>(ExecutionPolicy.CancelPrevious) { noChange() }
            condition({ false }) {
                onEnter { noChange() }
            }
            on<HomeAction.SplashOverlayCompleted>(ExecutionPolicy.CancelPrevious) { noChange() }
            condition({ it.shouldRequestHomeInterstitial }) {
                onEnter { noChange() }
            }
            condition({ it.shouldExecuteHomeInterstitial }) {
                onEnter { noChange() }
            }
            condition({ it.shouldAttemptHomeInterstitialMakeup }) {
                onEnter { noChange() }
            }
            condition({ it.shouldRequestAdFreeIncentive }) {
                onEnter { noChange() }
            }
            on<HomeAction.ChangeScreenActive>(ExecutionPolicy.CancelPrevious) { noChange() }
            on<HomeAction.ChangeAppForeground>(ExecutionPolicy.CancelPrevious) { noChange() }
            on<HomeAction.ChangeListSettled>(ExecutionPolicy.CancelPrevious) { noChange() }
            // Entered each time the screen becomes both active and foreground. Losing either flag
            // leaves this block.
            condition({ it.isScreenActive && it.isAppForeground }) {
                onEnter { noChange() }
            }
            // Needs an active screen and a non-null subscription session key.
            condition({ it.isScreenActive && it.subscriptionAuthSessionKey != null }) {
                onEnter { noChange() }
            }
            on<HomeAction.SubscriptionUnreadLoaded>(ExecutionPolicy.CancelPrevious) { noChange() }
            condition({ false }) {
                onEnter { noChange() }
            }
            on<HomeAction.AdFreeIncentiveReleased>(ExecutionPolicy.CancelPrevious) { noChange() }
            on<HomeAction.AdFreeIncentiveCompleted>(ExecutionPolicy.CancelPrevious) { noChange() }
            on<HomeAction.SelectCategory>(ExecutionPolicy.CancelPrevious) { noChange() }
            condition({ false }) {
                onEnter { noChange() }
            }
        }
    }
}
