/*
 * Holds the immutable home-screen state and the derived flags that decide when overlays and the
 * interstitial may appear. The getters combine the settlement, visibility and foreground flags, so
 * callers copy the state and read the flags again rather than storing them. The interstitial moves
 * from Idle to Requesting to Finished, and a separate makeup marker tracks one owed retry.
 * Extension helpers refresh the category list while keeping the selected tab by id, and they build
 * the signature used for neighbour prefetch.
 */
package com.yy.myuko.shared.presentation.screen.main.home

import androidx.compose.runtime.Immutable
import com.yy.myuko.shared.data.cache.mergeById
import com.yy.myuko.shared.data.home.local.HomeTabEntry
import com.yy.myuko.shared.data.popup.PopupCandidate
import com.yy.myuko.shared.domain.notice.model.PopupNotice
import com.yy.myuko.shared.domain.playhistory.model.ContinueWatchingItem
import com.yy.myuko.shared.presentation.screen.main.home.model.CategoryUiModel

/**
 * 首页状态:分类与各分类内容、首屏是否落定、公告 / 自定义弹窗 / 续播卡 / 插屏 / 会员兑换入口等叠加层。
 */
@Immutable
data class HomeState(
    val categoriesLoadState: CategoriesLoadState = CategoriesLoadState.Loading,
    /** 当前选中分类在 [CategoriesLoadState.Loaded.categories] 中的下标。 */
    val categoryIndex: Int = 0,
    /** 各分类内容状态,按分类 id。 */
    val categoryContents: Map<String, CategoryContentState> = emptyMap(),
    /** 首帧快照的所有者(登录会话);null 表示未从快照播种。 */
    val snapshotOwner: String? = null,
    /** 订阅会话 key,登录态变化时随之更新。 */
    val subscriptionAuthSessionKey: String? = null,
    /** 订阅未读数,属于 [subscriptionAuthSessionKey] 的会话。 */
    val subscriptionUnreadCount: Int = 0,
    val isRefreshing: Boolean = false,
    val billingRefreshVersion: Int = 0,
    val isScreenActive: Boolean = false,
    val isAppForeground: Boolean = true,
    val hasUserInteracted: Boolean = false,
    val isFirstScreenSettled: Boolean = false,
    /** 首屏因等公告超时而按加载中落定。 */
    val isFirstScreenSettledFromLoading: Boolean = false,
    val isBrandSplashVisible: Boolean = false,
    // 公告
    val noticesChecked: Boolean = false,
    val noticeSlotReleased: Boolean = false,
    val popupNotices: List<PopupNotice> = emptyList(),
    val showNoticePopup: Boolean = false,
    val noticeDeferred: Boolean = false,
    val isNoticeDeferredToHomeReturn: Boolean = false,
    val activeNotices: List<PopupNotice> = emptyList(),
    val showNoticeDialog: Boolean = false,
    val isNoticeDialogApproved: Boolean = false,
    val showRequestAllNoticeDialog: Boolean = false,
    val noticeDialogShown: Boolean = false,
    val noticePresented: Boolean = false,
    // 自定义弹窗
    val customPopupCandidate: PopupCandidate? = null,
    val customPopupOwnsNoticeSlot: Boolean = false,
    val presentedCustomPopup: PopupCandidate? = null,
    val customPopupSuppressedForNotice: Boolean = false,
    val customPopupShown: Boolean = false,
    /** 让位给自定义弹窗的公告。 */
    val noticesBehindCustomPopup: List<PopupNotice> = emptyList(),
    // 续播卡
    val continueWatchingItem: ContinueWatchingItem? = null,
    /** 投屏续播来源设备名;非 null 时续播卡为投屏续播。 */
    val castResumeDeviceName: String? = null,
    // 会员兑换入口
    val vipRedeemAvailable: Boolean = false,
    val vipRedeemSlotWithheld: Boolean = false,
    val vipClosed: Boolean = false,
    // 插屏与免广激励
    val homeInterstitialPhase: HomeInterstitialPhase = HomeInterstitialPhase.Idle,
    val homeInterstitialMakeup: HomeInterstitialMakeup = HomeInterstitialMakeup.None,
    val isAdFreeRestoreLoading: Boolean = false,
) {
    /** 当前的自定义弹窗:已呈现的,或占了公告位的候选。 */
    val customPopup: PopupCandidate?
        get() = presentedCustomPopup ?: customPopupCandidate?.takeIf { customPopupOwnsNoticeSlot }

    // A candidate that owns the notice slot stays hidden while it is suppressed for a notice.
    val showCustomPopup: Boolean
        get() = customPopup != null && !customPopupSuppressedForNotice

    val noticesYieldedToCustomPopup: List<PopupNotice>
        get() = noticesBehindCustomPopup

    val isContinueWatchingPresented: Boolean
        get() = continueWatchingItem != null

    /** 公告或自定义弹窗、续播卡之外,还有别的首页叠加层在占屏。 */
    val isOtherHomeOverlayBusy: Boolean
        get() = showCustomPopup || isContinueWatchingPresented

    // Every can-present flag needs the first screen to be settled. The notice and custom popup
    // flags also turn off once their shown flag is set, but continue watching has no shown flag
    // here.
    val canPresentNoticeDialog: Boolean
        get() = isFirstScreenSettled && (showNoticeDialog || showNoticePopup) && !noticeDialogShown

    val canPresentCustomPopup: Boolean
        get() = isFirstScreenSettled && showCustomPopup && !customPopupShown

    val canPresentContinueWatching: Boolean
        get() = isFirstScreenSettled && isContinueWatchingPresented

    /** 首屏落定、首页可见且在前台、没有别的叠加层时,本次冷启动请求一次首页插屏。 */
    val shouldRequestHomeInterstitial: Boolean
        get() = homeInterstitialPhase == HomeInterstitialPhase.Idle && isFirstScreenSettled &&
            isScreenActive && isAppForeground && !isOtherHomeOverlayBusy

    /** 插屏已进入请求阶段:执行第一次请求。 */
    val shouldExecuteHomeInterstitial: Boolean
        get() = homeInterstitialPhase == HomeInterstitialPhase.Requesting

    /** 第一次插屏欠着、回到首页(可见且在前台)时尝试补出。 */
    val shouldAttemptHomeInterstitialMakeup: Boolean
        get() = homeInterstitialPhase == HomeInterstitialPhase.Finished &&
            homeInterstitialMakeup == HomeInterstitialMakeup.Owed && isScreenActive && isAppForeground

    /** 插屏阶段结束后、首页可见且空闲时,启动一次免广告激励的监听。 */
    val shouldRequestAdFreeIncentive: Boolean
        get() = homeInterstitialPhase == HomeInterstitialPhase.Finished && !isAdFreeRestoreLoading &&
            isScreenActive && isAppForeground && !isOtherHomeOverlayBusy

    /** 首屏 tabs 快照:已加载且不是基线兜底的分类列表;否则为 null。 */
    val tabsSnapshot: List<HomeTabEntry>?
        get() = (categoriesLoadState as? CategoriesLoadState.Loaded)
            ?.takeIf { !it.isBaselineFallback }
            ?.categories
            ?.map { HomeTabEntry(id = it.id, name = it.name, alias = it.alias, icon = it.icon) }

    /** 公告已取到、首屏却还没落定:公告先等首屏。 */
    val shouldWaitNoticeForFirstScreen: Boolean
        get() = !isFirstScreenSettled && (showNoticeDialog || showNoticePopup)

    /** 当前分类已有可展示的内容或已失败,首屏可以落定。 */
    val isFirstScreenContentSettledNow: Boolean
        get() {
            // Before categories load, only an Error state settles the first screen. Loading does
            // not.
            val loaded = categoriesLoadState as? CategoriesLoadState.Loaded ?: return categoriesLoadState is CategoriesLoadState.Error
            // An index outside the loaded list counts as settled right away.
            val id = loaded.categories.getOrNull(categoryIndex)?.id ?: return true
            return when (categoryContents[id]) {
                // A category with no entry yet, or one that is Idle or Loading, still waits. Any
                // other content state, success or failure, settles.
                null, CategoryContentState.Idle, is CategoryContentState.Loading -> false
                else -> true
            }
        }
}

/** 首页插屏本次冷启动的阶段。 */
enum class HomeInterstitialPhase { Idle, Requesting, Finished }

/** 首页插屏首次错过后的补出:无欠账 / 欠一次 / 已补过。 */
enum class HomeInterstitialMakeup { None, Owed, Spent }

/**
 * 自定义弹窗是否占用公告位：被屏蔽时不占用；公告未激活时占用；
 * 公告激活时仅当候选要求排在公告前且公告未被关闭才占用。
 */
internal fun customPopupWinsNoticeSlot(
    candidate: PopupCandidate?,
    noticeActive: Boolean,
    customPopupBlocked: Boolean,
    noticeDismissed: Boolean = false,
): Boolean = candidate != null &&
    !customPopupBlocked &&
    (!noticeActive || (candidate.beforeNotice && !noticeDismissed))

/**
 * 静默刷新分类：按 id 跟住当前选中分类的 pager index（新列表中找不到则回到 0），
 * 分类列表按 id 合并；各分类内容状态按 id 平移，新分类为 Idle，被删分类的内容一并丢弃。
 */
internal fun HomeState.withRefreshedCategories(fresh: List<CategoryUiModel>): HomeState {
    // Only a Loaded state is refreshed. A Loading or Error state is returned unchanged.
    val loaded = categoriesLoadState as? CategoriesLoadState.Loaded ?: return this
    // An empty fresh list is ignored, so the current tabs are kept rather than cleared.
    if (fresh.isEmpty()) return this
    val currentId = loaded.categories.getOrNull(categoryIndex)?.id
    // Example: tabs [a, b, c] at index 1 with fresh [b, d] give index 0. If b were missing from
    // fresh, the index would also fall back to 0.
    val newIndex = fresh.indexOfFirst { it.id == currentId }.let { if (it >= 0) it else 0 }
    val merged = mergeById(loaded.categories, fresh, CategoryUiModel::id)
    // Content states are keyed by fresh only. In the example above, b keeps its state, d starts
    // Idle, and a and c are dropped. The result is marked as not a baseline fallback, so
    // tabsSnapshot now returns it.
    return copy(
        categoriesLoadState = CategoriesLoadState.Loaded(merged, isBaselineFallback = false),
        categoryIndex = newIndex,
        categoryContents = fresh.associate { it.id to (categoryContents[it.id] ?: CategoryContentState.Idle) },
    )
}

/** 相邻页预取的依据:当前下标与已加载的分类 id;未加载为 null。 */
internal fun HomeState.neighbourSignature(): Pair<Int, List<String>>? {
    // The pair changes whenever either the selected index or the order of loaded ids changes.
    val loaded = categoriesLoadState as? CategoriesLoadState.Loaded ?: return null
    return categoryIndex to loaded.categories.map { it.id }
}
