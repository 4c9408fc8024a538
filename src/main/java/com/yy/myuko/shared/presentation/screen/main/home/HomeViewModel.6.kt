package com.yy.myuko.shared.presentation.screen.main.home

import arrow.core.Either
import com.yy.myuko.core.ui.foundation.viewmodel.StateMachineMviViewModel
import com.yy.myuko.shared.domain.ad.AdError
import com.yy.myuko.shared.domain.ad.AdRequest
import com.yy.myuko.shared.domain.ad.AdSuccess
import kotlinx.atomicfu.atomic
import kotlinx.coroutines.Job
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.first
import org.koin.core.component.KoinComponent
import org.koin.core.component.get

class HomeViewModel :
    StateMachineMviViewModel<HomeState, HomeAction, HomeEffect>(),
    KoinComponent {

    private var categoriesRefreshJob: Job? = null
    private val vipRedeemQuotaRefreshCoordinator = VipRedeemQuotaRefreshCoordinator(
        useCase = get(),
        dispatchAction = dispatchAction,
        isAuthenticated = { state.value.authState is AuthState.LoggedIn },
        isScreenActive = { state.value.isScreenActive },
        minIntervalMillis = VIP_REDEEM_QUOTA_REFRESH_MIN_INTERVAL_MILLIS,
        logTag = "HomeViewModel",
    )

    /**
     * These atomic flags and slots are read and written from separate coroutines, so they change
     * only through atomic operations.
     */
    private val reconnectRefreshWaiter = atomic<ReconnectRefreshWaiter?>(null)
    private val categoriesBackgroundRefreshFailed = atomic(false)
    private val purgedChannelsPending = atomic(false)
    private val purgedContentPending = atomic(false)

    // 最近一次已自动重载的错误实例，用于去重：同一错误实例只自动重载一次
    private val autoReloadedContentError = atomic<CategoryContentState.Error?>(null)

    private val noticeFetchFailedByTransport = atomic(false)
    private val noticeFetchInFlight = atomic(false)
    private val noticeRefetchAfterRestore = atomic(false)

    /** 按事件触发当前分类内容的刷新（仅当前分类内容已加载时）。 */
    private suspend fun refreshCurrentContentForEvent(reason: String) {
        val state = this.state.value
        val categories =
            (state.categoriesLoadState as? CategoriesLoadState.Loaded)?.categories ?: return
        val categoryId = categories.getOrNull(state.categoryIndex)?.id ?: return
        val content =
            state.categoryContents[categoryId] as? CategoryContentState.Content.Loaded ?: return
        // 已处于刷新失败态时不做事件刷新
        if (content.refreshFailed) return
        logger.i { "home_event_refresh reason=$reason category=$categoryId" }
        // Only reached when the current category's content is loaded and its last refresh did not
        // fail.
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

        // Clearing the flag only after the visibility check keeps it pending while the screen is
        // hidden or the app is in the background.
        if (purgedChannelsPending.compareAndSet(expect = true, update = false)) {
            val result = if (state.value.categoriesLoadState !is CategoriesLoadState.Loaded) {
                // 分类列表未加载 → 跳过
                "skipped"
            } else {
                val running = categoriesRefreshJob
                // Start a refresh only when none is running, then join whichever job is current,
                // so a refresh already in progress is awaited instead of duplicated.
                if (running == null || !running.isActive) refreshCategoriesInBackground()
                categoriesRefreshJob?.join()
                // Read after the join, so it reflects the refresh that just finished.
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
                state.categoryContents[categoryId] !is CategoryContentState.Content.Loaded -> "skipped"
                else -> if (refreshSilentlyOnce(categoryId)) "ok" else "failed"
            }
            // With no current category, the log shows an empty category.
            logger.i { "cache_purge_refresh page=home part=content category=${categoryId.orEmpty()} result=$result" }
        }
    }

    /**
     * 静默刷新一次并等待结果：派发 Refresh 后最多等待 19 秒由 waiter 给出成败，
     * 再最多等待 1 秒让该分类的状态落地。返回是否成功。
     */
    private suspend fun refreshSilentlyOnce(categoryId: String): Boolean {
        val waiter = ReconnectRefreshWaiter(categoryId)
        reconnectRefreshWaiter.value = waiter
        return try {
            dispatchAction(HomeAction.Content.Refresh(categoryId))
            // A timeout gives null, which counts as failure; only the waiter's own result can
            // report success.
            val ok = withTimeoutOrNull(19_000L) {
                waiter.deferred.await()
            } ?: false
            // 等待该分类的状态落地，最多 1 秒
            withTimeoutOrNull(1_000) {
                state.first { state ->
                    val content = state.categoryContents[categoryId]
                    content is CategoryContentState.Content.Loading ||
                        (content is CategoryContentState.Content.Loaded && !content.refreshFailed)
                }
            }
            ok
        } finally {
            // Clear the slot only if it still holds this call's waiter, so a newer call's waiter
            // is never wiped by an older call finishing.
            reconnectRefreshWaiter.compareAndSet(waiter, null)
        }
    }

    /** 请求刷新 VIP 兑换次数，交由协调器排队处理。 */
    private fun refreshVipRedeemQuota(force: Boolean = false) {
        vipRedeemQuotaRefreshCoordinator.enqueue(force)
    }

    /** 对错误态内容自动重新加载：同一错误实例至多触发一次。 */
    private fun reloadErrorContentOnce(
        categoryId: String,
        error: CategoryContentState.Error,
        trigger: String,
        reason: String? = null,
    ) {
        // 同一错误实例只自动重载一次
        if (autoReloadedContentError.getAndSet(error) === error) return
        val reasonPart = reason?.let { " reason=$it" }.orEmpty()
        logger.i { "content_auto_reload page=home category=$categoryId trigger=$trigger$reasonPart" }
        dispatchAction(HomeAction.Content.Load(categoryId))
    }

    /** 首页插屏请求：VIP 免广判定给出结果时直接返回，否则走广告浮层请求。 */
    private suspend fun requestHomeInterstitial(request: AdRequest): Either<AdError, AdSuccess> {
        val exemption = adSlotVipExemption
        if (exemption != null) {
            val exempted = exemption.requestOrSkip(request) { adRequest -> adOverlay.request(adRequest) }
            // A null result means no exemption decision was made, so the ad overlay handles the
            // request.
            if (exempted != null) return exempted
        }
        return adOverlay.request(request)
    }

    /**
     * 公告列表补取：离线时跳过；上次拉取因传输失败时补取一次；
     * 网络恢复时若拉取仍在进行，则标记恢复后再取。
     */
    private fun requestNoticeRefetchIfFailed(trigger: NoticeRefetchTrigger) {
        val visible = trigger == NoticeRefetchTrigger.Visible
        // When the network is offline, return before the transport-failure flag is consumed, so
        // the refetch stays pending.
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
            // Set only while a fetch is running; otherwise nothing is queued.
            noticeRefetchAfterRestore.value = true
        }
    }

}
