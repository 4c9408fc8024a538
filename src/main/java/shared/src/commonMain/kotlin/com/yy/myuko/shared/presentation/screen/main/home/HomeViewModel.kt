/*
 * Decides which popup owns the home screen's single notice slot, collects image URLs to prewarm
 * for category content, and fetches categories under a time limit. Dependencies are resolved from
 * Koin through inject delegates. The custom popup slot and the first-screen snapshots are optional
 * lookups that fall back to None or null. Both notice handlers measure the time since
 * splashOverlayCompletedMark and compare it with noticeLateDeferMillis to decide whether the user
 * interacted late. onNoticesFetched also writes noticeDeferredByOverlay and may launch
 * noticeYieldRecordJob on the background scope.
 */
package com.yy.myuko.shared.presentation.screen.main.home

import arrow.core.Either
import arrow.core.left
import com.yy.myuko.business.base.error.GenericError
import com.yy.myuko.core.ui.foundation.viewmodel.StateMachineMviViewModel
import com.yy.myuko.shared.data.home.HomeExposureConfigRepository
import com.yy.myuko.shared.data.home.local.HomeFirstScreenSnapshots
import com.yy.myuko.shared.data.popup.CustomPopupSlot
import com.yy.myuko.shared.data.popup.PopupCandidate
import com.yy.myuko.shared.domain.ad.AdSignatureWaitCapConfigRepository
import com.yy.myuko.shared.domain.ad.AdSlotDisabledMemoConfigRepository
import com.yy.myuko.shared.domain.ad.AdSlotVipExemption
import com.yy.myuko.shared.domain.auth.AuthRepository
import com.yy.myuko.shared.domain.category.model.CategoriesResult
import com.yy.myuko.shared.domain.category.usecase.GetCachedCategoriesUseCase
import com.yy.myuko.shared.domain.category.usecase.GetCategoriesUseCase
import com.yy.myuko.shared.domain.download.DownloadNetworkMonitor
import com.yy.myuko.shared.domain.guide.usecase.GetGuidesUseCase
import com.yy.myuko.shared.domain.home.CategoryImagePrewarmer
import com.yy.myuko.shared.domain.home.usecase.GetCategoryContentUseCase
import com.yy.myuko.shared.domain.home.usecase.GetRecommendationsUseCase
import com.yy.myuko.shared.domain.notice.model.PopupNotice
import com.yy.myuko.shared.domain.notice.usecase.GetPopupNoticesUseCase
import com.yy.myuko.shared.domain.notification.usecase.GetUnreadCountUseCase
import com.yy.myuko.shared.domain.playhistory.PlayHistoryRepository
import com.yy.myuko.shared.domain.welfare.usecase.GetTaskListUseCase
import com.yy.myuko.shared.presentation.ad.AdTaskRewardRunner
import com.yy.myuko.shared.presentation.ad.RewardedAdOverlay
import com.yy.myuko.shared.presentation.component.adfree.AdFreeIncentiveOverlay
import com.yy.myuko.shared.presentation.screen.main.home.model.CategoryContentUiModel
import kotlin.coroutines.cancellation.CancellationException
import kotlin.time.TimeSource
import kotlinx.atomicfu.AtomicBoolean
import kotlinx.atomicfu.AtomicRef
import kotlinx.atomicfu.atomic
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.IO
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * KoinComponent lets each by inject delegate resolve its dependency on first access, and it
 * supplies getKoin() for the optional getOrNull lookups.
 */
class HomeViewModel :
    StateMachineMviViewModel<HomeState, HomeAction, HomeEffect>(),
    KoinComponent {

    /**
     * firstScreenElapsedMs reports -1 while this mark is still null.
     */
    private var firstScreenStartMark: TimeSource.Monotonic.ValueTimeMark? = null
    /**
     * Each launch in onNoticesFetched overwrites this reference with the newest yield-recording
     * job.
     */
    private var noticeYieldRecordJob: Job? = null
    /**
     * This is the threshold in milliseconds for late interaction: the user must have interacted
     * and more than this much time must have passed since the splash overlay completed. For
     * example, with 5000, an elapsed time of 6200 ms counts as late and 4000 ms does not.
     */
    private val noticeLateDeferMillis: Long

    private val getPopupNoticesUseCase by inject<GetPopupNoticesUseCase>()

    // Falls back to CustomPopupSlot.None when no slot is registered.
    private val customPopupSlot: CustomPopupSlot by lazy {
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

    private val playHistoryRepository by inject<PlayHistoryRepository>()
    private val getRecommendationsUseCase by inject<GetRecommendationsUseCase>()

    private val getTaskListUseCase by inject<GetTaskListUseCase>()

    private val adFreeIncentiveOverlay by inject<AdFreeIncentiveOverlay>()

    private val adTaskRewardRunner by inject<AdTaskRewardRunner>()

    private val adOverlay by inject<RewardedAdOverlay>()

    private val adSlotVipExemption by inject<AdSlotVipExemption>()

    private val homeExposureConfig by inject<HomeExposureConfigRepository>()

    private val adSlotDisabledMemoConfig by inject<AdSlotDisabledMemoConfigRepository>()

    private val adSignatureWaitCapConfig by inject<AdSignatureWaitCapConfigRepository>()

    /**
     * onNoticesFetched sets this to true only when the defer reason is OverlayBusy, and resets it
     * to false on every other outcome, including no deferral.
     */
    private val noticeDeferredByOverlay: AtomicBoolean = atomic(false)

    /**
     * This is null when no HomeFirstScreenSnapshots is bound, and currentSnapshotOwner then yields
     * a null owner.
     */
    private val firstScreenSnapshots: HomeFirstScreenSnapshots? by lazy {
        getKoin().getOrNull<HomeFirstScreenSnapshots>()
    }

    /**
     * This stays null until the splash completion is recorded; while it is null, sinceSplashEndMs
     * is null, so neither handler treats the interaction as late.
     */
    private val splashOverlayCompletedMark: AtomicRef<TimeSource.Monotonic.ValueTimeMark?> =
        atomic<TimeSource.Monotonic.ValueTimeMark?>(null)

    // State update when no notices were obtained: the notice slot may go to the custom popup.
    private fun HomeState.onNoticesUnavailable(candidate: PopupCandidate?): HomeState {
        // A null mark gives a null elapsed time, which makes the late flag below false whatever
        // hasUserInteracted is.
        val sinceSplashEndMs = splashOverlayCompletedMark.value?.elapsedNow()?.inWholeMilliseconds
        // false is passed as the "notices present" argument because nothing was obtained; the
        // third argument is the late-interaction flag.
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
            // The custom popup takes the slot, so the slot stays unreleased and the candidate is
            // stored for display.
            return copy(
                noticesChecked = true,
                noticeSlotReleased = false,
                customPopupCandidate = candidate,
                customPopupOwnsNoticeSlot = true,
            )
        }
        // Without a winning custom popup, the slot is only marked released and
        // customPopupCandidate is left as it was.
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
        val lateInteracted =
            hasUserInteracted && sinceSplashEndMs != null && sinceSplashEndMs > noticeLateDeferMillis
        // Only a first fetch, where refetchedBusy is null, can hand the slot to the custom popup;
        // a refetch always goes on to the defer decision below.
        if (refetchedBusy == null &&
            customPopupWinsNoticeSlot(candidate, notices.isNotEmpty(), lateInteracted, customPopupPriority)
        ) {
            logger.i {
                "NoticeGate\uff5c\u516c\u544a\u4f4d\u7ed9\u81ea\u5b9a\u4e49\u5f39\u7a97 " +
                    "${candidate?.scriptId}@${candidate?.version} notices=${notices.size} " +
                    "beforeNotice=${candidate?.beforeNotice}"
            }
            // Recording is launched only when there are notices to record, on Dispatchers.IO in
            // backgroundScope, so it runs apart from this synchronous state copy.
            if (noticesToRecordYield.isNotEmpty()) {
                noticeYieldRecordJob = backgroundScope.launch(Dispatchers.IO, block = recordNoticeYield)
            }
            // The fetched notices go to noticesBehindCustomPopup and popupNotices is emptied, so
            // nothing is shown while the custom popup owns the slot.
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
        // With no notices there is nothing to defer. On a refetch, the reason comes from
        // refetchedNoticeDeferReason using the busy flag. On a first fetch, the only reason is
        // LateInteracted. For example, a first fetch with 2 notices, 7000 ms after the splash and
        // a 5000 ms threshold after user interaction, gives LateInteracted and so deferred.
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
        // This is written on every fetch, so a later non-overlay outcome clears an earlier
        // OverlayBusy flag.
        noticeDeferredByOverlay.value = reason == NoticeDeferReason.OverlayBusy
        // The deferral affects only logging here; the state effect is applied in the copy below.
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
        // With notices that are not deferred, the popup is shown and the slot is held. With
        // deferred notices, the notices are stored but hidden and the slot is still held. With no
        // notices, the slot is released and nothing is shown.
        return copy(
            noticesChecked = true,
            showNoticePopup = notices.isNotEmpty() && !deferred,
            noticeSlotReleased = notices.isEmpty(),
            popupNotices = notices,
            noticeDeferred = deferred,
        )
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

    /**
     * This returns the selected category id only when categories are Loaded, categoryIndex is in
     * range (guarded by getOrNull), that category's content is Loaded, and its last refresh
     * failed. Every other case returns null.
     */
    private fun currentContentCategoryIdIfRefreshFailed(): String? {
        val current = state.value
        val loaded = current.categoriesLoadState as? CategoriesLoadState.Loaded ?: return null
        val id = loaded.categories.getOrNull(current.categoryIndex)?.id ?: return null
        val content = current.categoryContents[id] as? CategoryContentState.Content.Loaded ?: return null
        return if (content.refreshFailed) id else null
    }

    /**
     * Both an exception from currentOwner and a missing snapshots object become null.
     */
    private fun currentSnapshotOwner(): String? =
        runCatching { firstScreenSnapshots?.currentOwner() }.getOrNull()

    // Null on timeout; any other failure is logged and mapped to GenericError.Unknown.
    private suspend fun fetchCategoriesOnce(): Either<GenericError, CategoriesResult>? =
        withTimeoutOrNull(15_000L) {
            // The block is capped at 15 seconds, and a null result from this function means the
            // timeout hit.
            try {
                getCategoriesUseCase()
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that the timeout and scope cancellation are not
                // turned into GenericError.Unknown by the catch-all below.
                throw e
            } catch (e: Exception) {
                // Only the exception's class name goes into the message; the exception itself is
                // passed to the logger.
                logger.w(e) { "categories_fetch_crash_caught page=home error=${e::class.simpleName}" }
                GenericError.Unknown.left()
            }
        }

    /**
     * -1 is returned as the value until firstScreenStartMark has been set.
     */
    private fun firstScreenElapsedMs(): Long =
        firstScreenStartMark?.elapsedNow()?.inWholeMilliseconds ?: -1L
}
