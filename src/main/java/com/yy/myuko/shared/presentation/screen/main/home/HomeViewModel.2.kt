package com.yy.myuko.shared.presentation.screen.main.home

import arrow.core.Either
import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState
import com.yy.myuko.business.base.error.GenericError
import com.yy.myuko.core.ui.foundation.viewmodel.StateMachineMviViewModel
import com.yy.myuko.shared.data.popup.PopupCandidate
import com.yy.myuko.shared.domain.common.retryWhileChannelDisconnected
import com.yy.myuko.shared.domain.notice.error.NoticeListError
import com.yy.myuko.shared.domain.notice.model.PopupNoticePlan
import kotlinx.atomicfu.AtomicBoolean
import kotlinx.atomicfu.atomic
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.koin.core.component.KoinComponent

/**
 * 首页主状态机。
 */
class HomeViewModel : StateMachineMviViewModel<HomeState, HomeAction, HomeEffect>(),
    KoinComponent {

    private val noticeRetryBackoffMillis: List<Long>
    private val noticeFirstCheckGateMillis: Long
    private val ioDispatcher: CoroutineDispatcher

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
        val isRefetch = showLoading != null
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

        // Refetches retry on any transport failure, timeout or disconnect; the first check retries
        // only on channel disconnect. The backoff list length is the maximum number of retries.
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

        // On the first check the gate bounds the whole retry sequence, backoff delays included.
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
                        // Mapping the gate expiry to a network timeout routes it through the
                        // transport-failure branch, which starts the automatic background refetch.
                        Either.Left(NoticeListError.Generic(GenericError.Network.Timeout))
                    }
            }
        } finally {
            // Cleared in finally so a thrown error or cancellation during the fetch still leaves
            // the in-flight flag false.
            noticeFetchInFlight.value = false
        }

        val hasNotices = when (noticeResult) {
            is Either.Right -> noticeResult.value.noticesToShow.isNotEmpty()
            is Either.Left -> false
        }
        val pickDone = customPopupPick?.isCompleted
        // 有公告且自定义弹窗尚未挑完时，仅在缓存里有 beforeNotice 弹窗时才等待挑选结果。
        val awaitPick = when {
            customPopupPick == null -> false
            // With no notices, or with the pick already finished, waiting costs no notice time, so
            // the result is awaited, still capped at 1500 ms.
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
        // Null on refetch, or when the pick is not awaited; in that case the pick result is
        // dropped.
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
                        autoRetry -> {
                            // Cleared before the automatic refetch so that a transport failure of
                            // that refetch does not start a second round through the
                            // network-restored path.
                            noticeRefetchAfterRestore.value = false
                            requestNoticeRefetchIfFailed(NoticeRefetchTrigger.FirstCheckTimeout)
                        }
                        // getAndSet consumes the flag, so one request to refetch after restore
                        // triggers at most one refetch.
                        noticeRefetchAfterRestore.getAndSet(false) && networkMonitor.isOnline.value -> {
                            requestNoticeRefetchIfFailed(NoticeRefetchTrigger.NetworkRestored)
                        }
                    }
                } else {
                    noticeRefetchAfterRestore.value = false
                }
                // A failed refetch leaves state untouched. A failed first check still approves the
                // notice dialog slot so later overlays are not blocked.
                if (isRefetch) return state.noChange()
                state.mutate { copy(isNoticeDialogApproved = true, presentedCustomPopup = candidate) }
            }
            is Either.Right -> {
                val plan = noticeResult.value
                noticeRefetchAfterRestore.value = false
                plan.watermarkToSeed?.let { rememberPopupNoticesUseCase.seedWatermark(it) }
                if (plan.noticesToReport.isEmpty().not()) {
                    // Reporting runs in the background and does not delay the state update.
                    backgroundScope.launch { reportPopupNoticesReadUseCase.invoke(plan.noticesToReport) }
                }
                val notices = plan.noticesToShow
                notices.firstOrNull()?.let { firstShownNotice ->
                    logger.d {
                        "首屏打点｜引导结束后弹窗=公告弹窗(PopupNotice) 展示 ${notices.size} 条, 首个 id=${firstShownNotice.id} title=${firstShownNotice.title}"
                    }
                }
                // A refetch that finds nothing to show changes no state.
                if (isRefetch && notices.isEmpty()) return state.noChange()
                val noticeIds = notices.map { it.id }
                // 首次检查且挑中的自定义弹窗排在公告前时，查这批公告此前是否已让过位。
                val shouldSuppressCustom =
                    if (showLoading == null && candidate != null && candidate.beforeNotice && noticeIds.isNotEmpty()) {
                        withContext(ioDispatcher) {
                            // If the lookup fails, the custom popup is not suppressed and the
                            // notice dialog shows normally.
                            runCatching { customPopupSlot.noticeYieldedBefore(noticeIds) }
                                .getOrDefault(false)
                        }
                    } else {
                        false
                    }
                state.mutate {
                    when {
                        // A refetch raises the request-all dialog and does not replace
                        // activeNotices.
                        isRefetch -> copy(showRequestAllNoticeDialog = true)
                        notices.isEmpty() -> copy(isNoticeDialogApproved = true)
                        else -> copy(
                            showNoticeDialog = shouldSuppressCustom.not(),
                            activeNotices = notices,
                            isNoticeDialogApproved = false,
                            presentedCustomPopup = candidate,
                            customPopupSuppressedForNotice = shouldSuppressCustom,
                        )
                    }
                }
            }
        }
    }
}
