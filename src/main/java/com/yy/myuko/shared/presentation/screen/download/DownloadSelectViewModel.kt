/*
 * Drives the episode download picker: it loads the video's play sources and episode list, and
 * keeps per-episode cache statuses, the multi-selection and the download quota in one MVI state.
 * The init block registers one handler per action in actionHandlers. It also starts long-lived
 * collectors on backgroundScope for login state, cache entries, rewarded-ad availability and
 * asynchronous batch submissions. A download passes through the access checks (login, quota, ijk
 * gate), then openQualitySheet and fetchQualitiesInto, then handleConfirmQuality, which marks the
 * episodes Waiting with PendingDownloadState entries before submitDownloadOrder calls
 * batchDownloadStarter. Results come back either at once through applyBatchStartReceipt or later
 * through the submissions flow into applyAsyncBatchResult or restoreAsyncBatchFailure, and every
 * failure path restores the statuses captured before submitting.
 */
package com.yy.myuko.shared.presentation.screen.download

import co.touchlab.kermit.Logger
import com.yy.myuko.core.platform.logger
import com.yy.myuko.core.ui.foundation.viewmodel.AbsMviViewModel
import com.yy.myuko.shared.domain.ad.AdvertisingState
import com.yy.myuko.shared.domain.auth.model.LoginState
import com.yy.myuko.shared.domain.cache.model.CachedEpisodeEntry
import com.yy.myuko.shared.presentation.ad.TaskRewardSlotMemo
import com.yy.myuko.shared.presentation.ad.taskRewardWithheldFlow
import com.yy.myuko.shared.domain.welfare.model.AdTaskCode
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import org.koin.core.component.inject
import androidx.compose.runtime.internal.StabilityInferred
import com.yy.myuko.shared.data.app.local.AppSettings
import com.yy.myuko.shared.domain.benefit.BenefitRepository
import com.yy.myuko.shared.domain.download.BatchDownloadSubmission
import com.yy.myuko.shared.domain.download.model.BatchDownloadStartReceipt
import com.yy.myuko.shared.domain.download.model.DownloadEpisode
import com.yy.myuko.shared.domain.download.model.DownloadSubmissionKind
import com.yy.myuko.shared.domain.download.model.EpisodeDownloadStatus
import com.yy.myuko.shared.domain.download.usecase.DownloadSpaceEstimator
import com.yy.myuko.shared.domain.playback.model.VideoQuality
import java.util.concurrent.CancellationException
import com.yy.myuko.business.videodownload.VideoDownloadManager
import com.yy.myuko.feature.storagemanager.StorageManager
import com.yy.myuko.shared.domain.auth.AuthRepository
import com.yy.myuko.shared.domain.cache.repository.CachedPlayRepository
import com.yy.myuko.shared.domain.download.BatchDownloadControl
import com.yy.myuko.shared.domain.download.BatchDownloadStarter
import com.yy.myuko.shared.domain.download.ijkBlocksDownload
import com.yy.myuko.shared.domain.download.usecase.GetCacheListUseCase
import com.yy.myuko.shared.domain.download.usecase.GetDownloadEpisodeQualitiesUseCase
import com.yy.myuko.shared.domain.download.usecase.GetDownloadEpisodesUseCase
import com.yy.myuko.shared.domain.download.usecase.GetDownloadQuotaUseCase
import com.yy.myuko.shared.domain.playback.usecase.QualitySelectionHelper
import com.yy.myuko.shared.domain.video.usecase.LoadVideoDetailWithPlayersUseCase
import com.yy.myuko.shared.domain.welfare.usecase.GetVipCenterInfoUseCase
import com.yy.myuko.shared.domain.welfare.usecase.GetVipPlansUseCase
import com.yy.myuko.shared.presentation.ad.AdTaskRewardRunner
import kotlin.Lazy
import com.yy.myuko.shared.domain.download.downloadOwnerKeyOrNull
import com.yy.myuko.shared.domain.download.error.DownloadError
import kotlinx.coroutines.flow.first
import arrow.core.Either
import com.yy.myuko.shared.presentation.screen.episode.layout.narrowfull.panel.VerticalPlaySourcePanelItem
import com.yy.myuko.shared.domain.cache.model.CacheStatus
import com.yy.myuko.shared.domain.download.IjkKernelAvailability
import com.yy.myuko.shared.domain.benefit.BenefitCenterSwitch
import kotlinx.coroutines.CoroutineScope
import com.yy.myuko.shared.domain.download.model.BatchDownloadEpisode
import com.yy.myuko.shared.domain.download.model.BatchDownloadRequest
import com.yy.myuko.shared.domain.download.model.DownloadQualityOption
import com.yy.myuko.shared.domain.playback.model.ResolvedQualityOption

/**
 * 下载集数选择页 ViewModel：维护多选 / 单集触发的选中集号集合与下载配额。
 */
class DownloadSelectViewModel(
    private val videoId: Long,
    private val initialCode: String,
) : AbsMviViewModel<DownloadSelectState, DownloadSelectAction, DownloadSelectEffect>(),
    KoinComponent {
    /**
     * Set by the first notifyNewFailures call, so failures that already exist when the screen
     * opens are recorded without showing a toast.
     */
    private var failureSeeded = false
    /**
     * Incremented by every refreshQuota call; a fetched quota is applied only if no newer refresh
     * has started since, so a slow older response cannot overwrite a newer one.
     */
    private var quotaRefreshGeneration = 0L
    private val getDownloadEpisodesUseCase: GetDownloadEpisodesUseCase by inject()
    private val getDownloadQuotaUseCase: GetDownloadQuotaUseCase by inject()
    private val getCacheListUseCase: GetCacheListUseCase by inject()
    private val loadVideoDetailWithPlayersUseCase: LoadVideoDetailWithPlayersUseCase by inject()
    private val cachedPlayRepository: CachedPlayRepository by inject()
    private val getDownloadEpisodeQualitiesUseCase: GetDownloadEpisodeQualitiesUseCase by inject()
    private val batchDownloadStarter: BatchDownloadStarter by inject()
    private val qualitySelectionHelper: QualitySelectionHelper by inject()
    private val authRepository: AuthRepository by inject()
    private val storageManager: StorageManager by inject()
    private val videoDownloadManager: VideoDownloadManager by inject()
    private val batchDownloadControl: BatchDownloadControl by inject()
    /**
     * Resolved with get() on first access rather than through inject().
     */
    private val appSettings: AppSettings by lazy { get() }
    private val benefitRepository: BenefitRepository by lazy { get() }
    internal val getVipPlansUseCase: GetVipPlansUseCase by inject()
    internal val getVipCenterInfoUseCase: GetVipCenterInfoUseCase by inject()
    internal val adTaskRewardRunner: AdTaskRewardRunner by inject()
    internal val log: Logger = logger("DownloadSelectViewModel")
    /**
     * Episode numbers already toasted as failed; a number leaves the set once that episode is no
     * longer failed, so a later failure of the same episode toasts again.
     */
    private val notifiedFailedEpisodes = mutableSetOf<Int>()

    @Volatile
    internal var failedEntriesByEpisode: Map<Int, List<CachedEpisodeEntry>> = emptyMap()
    /**
     * Episode numbers whose failed-retry precheck is still running; handleFailedEpisodeClick adds
     * to it and handleFailedRetryPrechecked removes from it.
     */
    private val precheckingFailedEpisodes = mutableSetOf<Int>()

    /**
     * Latest cache snapshot, read by applyAsyncBatchResult to reconcile pending episodes against
     * what the cache already reports.
     */
    @Volatile
    internal var latestCacheEntries: List<CachedEpisodeEntry> = emptyList()

    /**
     * A blank initialCode leaves selectedSourceCode null, and loadData then falls back to the
     * video's default player code; the login and rewarded-ad flags start from their current values
     * and are kept current by collectors in init.
     */
    override val initialState: DownloadSelectState = DownloadSelectState(
        videoId = videoId,
        selectedSourceCode = initialCode.takeIf { it.isNotBlank() },
        isLoggedIn = authRepository.loginState.value is LoginState.LoggedIn,
        isRewardedAdAvailable = adTaskRewardRunner.isRewardedAdAvailable(),
    )

    /**
     * Runs at construction; loadData starts the first load while the collectors below stay active
     * for the view model's lifetime on backgroundScope.
     */
    init {
        loadData()
        observeBenefits()
        observeIjkKernelAvailability()
        backgroundScope.launch {
            // Both dependencies are looked up with getOrNull and passed on as possibly null; the
            // state shows rewarded ads as available exactly when the flow reports them as not
            // withheld.
            taskRewardWithheldFlow(getKoin().getOrNull<AdvertisingState>(), getKoin().getOrNull<TaskRewardSlotMemo>())
                .collect { withheld -> updateState { it.copy(isRewardedAdAvailable = !withheld) } }
        }
        observeIjkKernelAvailability()

        backgroundScope.launch {
            // Reduces the login state to a Boolean and drops repeats, so the state changes only
            // when the user actually logs in or out.
            authRepository.loginState
                .map { it is LoginState.LoggedIn }
                .distinctUntilChanged()
                .collect { isLoggedIn ->
                    updateState { it.copy(isLoggedIn = isLoggedIn) }
                }
        }

        backgroundScope.launch {
            // Failed entries, the latest entries and the reconciled statuses are all written by
            // the collector before the state update.
            cachedPlayRepository.observeVideoCaches(videoId).collect(CacheEntriesCollector(this@DownloadSelectViewModel))
        }

        // 缓存变更时检查并提示新出现的失败项
        backgroundScope.launch {
            // A second subscription to the same cache flow, used only for failure toasts;
            // notifyNewFailures keeps its own dedupe state, apart from the collector above.
            cachedPlayRepository.observeVideoCaches(videoId).collect(::notifyNewFailures)
        }

        // 异步提交结果：处理后确认
        backgroundScope.launch {
            // collect suspends inside handleBatchSubmission, which can itself wait for a local
            // submission to finish, so submissions are handled one at a time.
            batchDownloadStarter.submissions.collect { submission -> handleBatchSubmission(submission) }
        }

        // Each handler is keyed by its action's class and receives the action already cast to that
        // type.
        actionHandlers[DownloadSelectAction.RequestDownload::class] = { action: DownloadSelectAction.RequestDownload ->
            handleRequestDownload(action.episodeNum)
        }
        // Leaving or entering multi-select clears the selection and any open quality sheet; the
        // toggle is a no-op while a submission is in flight.
        actionHandlers[DownloadSelectAction.ToggleMultiSelect::class] = { _: DownloadSelectAction.ToggleMultiSelect ->
            if (!state.value.isSubmittingDownload) {
                updateState { s ->
                    s.copy(
                        isMultiSelect = !s.isMultiSelect,
                        selectedEpisodeNumbers = emptySet(),
                        qualitySheet = null,
                    )
                }
            }
        }
        actionHandlers[DownloadSelectAction.ToggleEpisodeSelection::class] =
            { action: DownloadSelectAction.ToggleEpisodeSelection ->
                toggleEpisodeSelection(action.episodeNum)
            }
        actionHandlers[DownloadSelectAction.UpdateEpisodeSelectionRange::class] =
            { action: DownloadSelectAction.UpdateEpisodeSelectionRange ->
                updateSelectionRange(action.fromEpisodeNum, action.toEpisodeNum, action.selected)
            }
        actionHandlers[DownloadSelectAction.ToggleSelectAll::class] = { _: DownloadSelectAction.ToggleSelectAll ->
            toggleCurrentPageSelection()
        }
        // Clamps the requested page: with 3 pages an index of 5 becomes 2 and -1 becomes 0; with
        // no pages maxIndex is 0, so the index is 0.
        actionHandlers[DownloadSelectAction.SelectEpisodePage::class] = { action: DownloadSelectAction.SelectEpisodePage ->
            updateState { s ->
                val maxIndex = (s.episodePages.size - 1).coerceAtLeast(0)
                s.copy(selectedPageIndex = action.pageIndex.coerceIn(0, maxIndex))
            }
        }
        actionHandlers[DownloadSelectAction.ToggleEpisodeSort::class] = { _: DownloadSelectAction.ToggleEpisodeSort ->
            updateState { s -> s.toggleEpisodeSort() }
        }
        actionHandlers[DownloadSelectAction.RequestBatchDownload::class] =
            { _: DownloadSelectAction.RequestBatchDownload ->
                handleRequestBatchDownload()
            }
        actionHandlers[DownloadSelectAction.TogglePlaySourcePanel::class] =
            { _: DownloadSelectAction.TogglePlaySourcePanel ->
                updateState { s -> s.copy(showPlaySourcePanel = !s.showPlaySourcePanel) }
            }
        // Picking the source that is already selected only closes the panel; a different source
        // wipes episodes, selection, statuses and the sheet before the reload.
        actionHandlers[DownloadSelectAction.SelectPlaySource::class] = { action: DownloadSelectAction.SelectPlaySource ->
            if (state.value.selectedSourceCode == action.code) {
                updateState { it.copy(showPlaySourcePanel = false) }
            } else {
                updateState {
                    it.copy(
                        episodes = emptyList(),
                        isLoading = true,
                        isEpisodeLoadFailed = false,
                        selectedSourceCode = action.code,
                        showPlaySourcePanel = false,
                        selectedEpisodeNumbers = emptySet(),
                        selectedPageIndex = 0,
                        episodeDownloadStatuses = emptyMap(),
                        qualitySheet = null,
                    )
                }
                // reloadEpisodes drops its result if the user has switched source again before it
                // returns.
                reloadEpisodes(action.code)
            }
        }
        actionHandlers[DownloadSelectAction.ShowQuotaExhaustedSheet::class] =
            { _: DownloadSelectAction.ShowQuotaExhaustedSheet ->
                openQuotaSheet(DownloadQuotaSheetReason.ClaimMore)
            }
        // isExchangeDataLoading stops a second concurrent load; UpdateExchangeData sets it back to
        // false when the data arrives.
        actionHandlers[DownloadSelectAction.LoadExchangeData::class] = { _: DownloadSelectAction.LoadExchangeData ->
            if (!state.value.isExchangeDataLoading) {
                updateState { it.copy(isExchangeDataLoading = true, exchangeDataErrorMessage = null) }
                backgroundScope.launch { loadExchangeData(this@DownloadSelectViewModel) }
            }
        }
        actionHandlers[DownloadSelectAction.UpdateExchangeData::class] =
            { action: DownloadSelectAction.UpdateExchangeData ->
                updateState {
                    it.copy(
                        exchangePlans = action.plans,
                        exchangeGroups = action.exchangeGroups,
                        coinBalance = action.coinBalance,
                        currentLevelId = action.currentLevelId,
                        isExchangeDataLoading = false,
                        exchangeDataErrorMessage = null,
                    )
                }
            }
        actionHandlers[DownloadSelectAction.DismissQuotaExhaustedSheet::class] =
            { _: DownloadSelectAction.DismissQuotaExhaustedSheet ->
                updateState { it.copy(showQuotaExhaustedSheet = false) }
            }
        actionHandlers[DownloadSelectAction.DismissLoginRequiredSheet::class] =
            { _: DownloadSelectAction.DismissLoginRequiredSheet ->
                updateState { it.copy(showLoginRequiredSheet = false) }
            }
        // The login sheet closes before the navigation effect, so it is not still showing when the
        // user returns.
        actionHandlers[DownloadSelectAction.GoToLogin::class] = { _: DownloadSelectAction.GoToLogin ->
            updateState { it.copy(showLoginRequiredSheet = false) }
            poseEffect(DownloadSelectEffect.NavigateToLogin)
        }
        // When rewarded ads are withheld the user gets only a message; otherwise the
        // unlock-download ad task runs with a loading toast.
        actionHandlers[DownloadSelectAction.WatchAdForPrivilege::class] =
            { _: DownloadSelectAction.WatchAdForPrivilege ->
                if (!state.value.isRewardedAdAvailable) {
                    poseEffect(DownloadSelectEffect.ShowMessage("这个功能暂未开放"))
                } else {
                    backgroundScope.launch {
                        // The sheet closes only when the outcome collector sees the reward settle.
                        adTaskRewardRunner.run(AdTaskCode.UnlockDownload, withLoadingToast = true)
                            .collect(AdOutcomeCollector(this@DownloadSelectViewModel))
                    }
                }
            }
        // Closes the quota sheet, then queries the quota again and reopens the sheet with
        // ClaimMore if it is still exhausted; the check is skipped while a submission is in
        // flight.
        actionHandlers[DownloadSelectAction.PrivilegeGranted::class] = { _: DownloadSelectAction.PrivilegeGranted ->
            updateState { it.copy(showQuotaExhaustedSheet = false) }
            backgroundScope.launch {
                if (state.value.isSubmittingDownload) return@launch
                getDownloadQuotaUseCase().onRight { quota ->
                    if (quota.isExhausted) openQuotaSheet(DownloadQuotaSheetReason.ClaimMore)
                }
            }
        }
        actionHandlers[DownloadSelectAction.NavigateToCacheList::class] =
            { _: DownloadSelectAction.NavigateToCacheList ->
                poseEffect(DownloadSelectEffect.NavigateToCacheList)
            }
        // Like DismissQualitySheet and ToggleMultiSelect, back navigation does nothing while
        // isSubmittingDownload is set.
        actionHandlers[DownloadSelectAction.NavigateBack::class] = { _: DownloadSelectAction.NavigateBack ->
            if (!state.value.isSubmittingDownload) {
                poseEffect(DownloadSelectEffect.NavigateBack)
            }
        }
        actionHandlers[DownloadSelectAction.NavigateToWelfare::class] = { _: DownloadSelectAction.NavigateToWelfare ->
            poseEffect(DownloadSelectEffect.NavigateToWelfare)
        }
        actionHandlers[DownloadSelectAction.PlayDownloadedEpisode::class] =
            { action: DownloadSelectAction.PlayDownloadedEpisode ->
                poseEffect(DownloadSelectEffect.NavigateToEpisode(action.episodeNum))
            }
        actionHandlers[DownloadSelectAction.ConfirmQualityInSheet::class] =
            { action: DownloadSelectAction.ConfirmQualityInSheet ->
                handleConfirmQuality(action.quality)
            }
        actionHandlers[DownloadSelectAction.DismissQualitySheet::class] =
            { _: DownloadSelectAction.DismissQualitySheet ->
                if (!state.value.isSubmittingDownload) {
                    updateState { it.copy(qualitySheet = null) }
                }
            }
        // Puts the open sheet back into its loading state and refetches; fetchQualitiesInto drops
        // its result if the sheet has been replaced in the meantime.
        actionHandlers[DownloadSelectAction.RetryQualityLoad::class] = { _: DownloadSelectAction.RetryQualityLoad ->
            val qualitySheet = state.value.qualitySheet
            if (qualitySheet != null) {
                updateState { it.copy(qualitySheet = qualitySheet.copy(isLoading = true, errorMessage = null)) }
                backgroundScope.launch { fetchQualitiesInto() }
            }
        }
        actionHandlers[DownloadSelectAction.ConfirmIncompleteRedownload::class] =
            { _: DownloadSelectAction.ConfirmIncompleteRedownload ->
                handleConfirmIncompleteRedownload()
            }
        actionHandlers[DownloadSelectAction.DismissIncompleteRedownload::class] =
            { _: DownloadSelectAction.DismissIncompleteRedownload ->
                updateState { it.copy(incompleteRedownloadEpisode = null) }
            }
        actionHandlers[DownloadSelectAction.ConfirmFailedRetryCharge::class] =
            { _: DownloadSelectAction.ConfirmFailedRetryCharge ->
                handleConfirmFailedRetryCharge()
            }
        actionHandlers[DownloadSelectAction.FailedRetryPrechecked::class] =
            { action: DownloadSelectAction.FailedRetryPrechecked ->
                handleFailedRetryPrechecked(action)
            }
        actionHandlers[DownloadSelectAction.DismissFailedRetryCharge::class] =
            { _: DownloadSelectAction.DismissFailedRetryCharge ->
                updateState { it.copy(failedRetryConfirmEpisode = null) }
            }
        // The isLoading guard keeps repeated retry taps from starting parallel loads.
        actionHandlers[DownloadSelectAction.RetryEpisodeLoad::class] = { _: DownloadSelectAction.RetryEpisodeLoad ->
            if (!state.value.isLoading) {
                updateState { it.copy(isLoading = true, isEpisodeLoadFailed = false) }
                loadData()
            }
        }
    }



    /**
     * Applies an asynchronous completion. It returns early when the pending entries belong to a
     * conflicting submission, and otherwise merges the result. It then reconciles the pending
     * episodes against latestCacheEntries: an episode missing from remainingPendingDownloads takes
     * its reconciled status, or loses its status entry when none was reconciled.
     */
    private fun applyAsyncBatchResult(completed: BatchDownloadSubmission.Completed) {
        if (hasConflictingPendingSubmission(state.value, completed.submissionId, completed.request)) return
        val rejected = completed.result.rejectedEpisodes.keys
        updateState {
            val merged = mergeAsyncBatchStartResult(this, completed.submissionId, completed.request, completed.result)
            val cacheEntries = latestCacheEntries
            // Several cache entries can share one episode number, so each episode is reduced to
            // its dominant status.
            val cachedStatuses = cacheEntries
                .groupBy { it.episodeNum }
                .mapValues { (_, entries) -> selectDominantEpisodeStatus(entries) }
            val reconciliation = reconcileDownloadStatuses(cachedStatuses, cacheEntries, merged.pendingDownloads)
            // Pending episodes that the cache has already resolved
            val resolved = merged.pendingDownloads.keys - reconciliation.remainingPendingDownloads.keys
            if (resolved.isEmpty()) return@updateState merged
            var episodeStatuses = merged.episodeDownloadStatuses
            for (episodeNum in resolved) {
                val status = reconciliation.statuses[episodeNum]
                episodeStatuses = if (status == null) {
                    episodeStatuses - episodeNum
                } else {
                    episodeStatuses + (episodeNum to status)
                }
            }
            merged.copy(
                episodeDownloadStatuses = episodeStatuses,
                pendingDownloads = reconciliation.remainingPendingDownloads,
            )
        }
        // Passing the remaining count lets refreshQuota show an optimistic quota before the
        // network refresh lands.
        refreshQuota(completed.result.remaining)
        // A single-episode submission gets a fixed one-episode message, and a batch gets the count
        // message from rejectedEpisodesMessage.
        if (rejected.isNotEmpty()) {
            poseEffect(
                DownloadSelectEffect.ShowMessage(
                    if (completed.request.submissionKind == DownloadSubmissionKind.SINGLE) {
                        "\u8fd9\u4e00\u96c6\u6ca1\u80fd\u52a0\u5165\u7f13\u5b58"
                    } else {
                        rejectedEpisodesMessage(rejected.size)
                    }
                )
            )
        }
    }

    /**
     * Handles a start call that returned a receipt right away. The merge goes into state first;
     * then at most one message is chosen: none accepted gives the all-rejected message, none
     * rejected gives no message, and a partial result gives the rejected count. The notification
     * permission is asked for only when at least one episode was accepted.
     */
    private fun applyBatchStartReceipt(
        state: QualitySheetState,
        receipt: BatchDownloadStartReceipt,
        statuses: Map<Int, EpisodeDownloadStatus>,
    ) {
        val result = receipt.result
        updateState { mergeBatchStartResult(this, result, statuses, receipt.submissionId) }
        val message = when {
            result.acceptedEpisodes.isEmpty() -> "\u9009\u4e2d\u7684\u90fd\u4e0d\u80fd\u7f13\u5b58"
            result.rejectedEpisodes.isEmpty() -> null
            else -> rejectedEpisodesMessage(result.rejectedEpisodes.size)
        }
        if (message != null) {
            poseEffect(DownloadSelectEffect.ShowMessage(message))
        }
        if (result.acceptedEpisodes.isNotEmpty()) {
            requestNotificationPermissionOnce()
        }
    }

    /**
     * When retrying will not charge quota, the quality sheet opens at once. Otherwise
     * failedRetryConfirmEpisode asks the user to confirm, and the flow resumes through
     * ConfirmFailedRetryCharge.
     */
    private fun continueFailedEpisodeRetry(state: DownloadSelectState, episode: DownloadEpisode, failedOnSource: Int) {
        val episodeNumber = episode.episodeNumber
        // A null source is logged as an empty string.
        val sourceCode = state.selectedSourceCode ?: ""
        if (!downloadRetryWillCharge(state.quota)) {
            log.i { "failed_cell_click episode=$episodeNumber source=$sourceCode branch=unlimited_no_confirm" }
            openQualitySheet(listOf(episode), DownloadSubmissionMode.Single)
            return
        }
        log.i {
            "failed_cell_click episode=$episodeNumber source=$sourceCode branch=charge_confirm failedOnSource=$failedOnSource"
        }
        updateState { copy(failedRetryConfirmEpisode = episodeNumber) }
    }

    /**
     * Returns false and opens the login sheet when logged out, or the quota sheet when the quota
     * is known and exhausted; a quota not yet loaded (null) lets the request through.
     */
    private fun ensureDownloadAccess(state: DownloadSelectState): Boolean {
        if (!state.isLoggedIn) {
            updateState { copy(showLoginRequiredSheet = true) }
            return false
        }
        val quota = state.quota
        if (quota != null && quota.isExhausted) {
            openQuotaSheet(DownloadQuotaSheetReason.Exhausted)
            return false
        }
        return true
    }

    /**
     * Estimates each episode's bytes at the chosen quality rank and asks findSpaceShortfall, where
     * null means everything fits. On a shortfall it rolls the episodes back to the statuses
     * captured before submitting and shows one of two messages: one when nothing fits (fitCount 0
     * or below), and one carrying fitCount otherwise.
     */
    private suspend fun ensureSpaceForSelection(
        state: QualitySheetState,
        quality: VideoQuality,
        statuses: Map<Int, EpisodeDownloadStatus>,
    ): Boolean {
        val episodeBytes = state.episodes.map { estimateEpisodeBytes(it, quality.rank) }
        val shortfall = findSpaceShortfall(episodeBytes) ?: return true
        val fitCount = shortfall.fitCount
        val message = if (fitCount <= 0) {
            "\u624b\u673a\u7a7a\u95f4\u4e0d\u591f"
        } else {
            "\u7a7a\u95f4\u53ea\u591f\u7f13\u5b58 $fitCount \u96c6"
        }
        restoreSubmissionState(statuses)
        poseEffect(DownloadSelectEffect.ShowMessage(message))
        return false
    }

    /**
     * A non-positive fileSize is passed as null, so the estimate then rests on the quality rank
     * and duration alone.
     */
    internal fun estimateEpisodeBytes(episode: DownloadEpisode, qualityRank: Int): Long =
        DownloadSpaceEstimator.estimateEpisodeBytes(
            episode.fileSize.takeIf { it > 0L },
            qualityRank,
            episode.duration,
        )

    /**
     * True only while nothing else is in progress (no submission, sheet or confirm dialog), the
     * same source is still selected and the episode is still Failed.
     */
    internal fun failedCellStillRetryable(episodeNumber: Int, sourceCode: String): Boolean {
        val value = state.value
        return !value.isSubmittingDownload &&
            value.selectedSourceCode == sourceCode &&
            value.qualitySheet == null &&
            value.failedRetryConfirmEpisode == null &&
            value.getEpisodeStatus(episodeNumber) == EpisodeDownloadStatus.Failed.INSTANCE
    }

    /**
     * Returns the preferred quality's rank, or 0 when there is none or the lookup throws;
     * CancellationException is rethrown first so coroutine cancellation still propagates.
     */
    internal suspend fun fallbackRetryQualityRank(): Int =
        try {
            qualitySelectionHelper.getPreferredQuality(videoId.toString())?.rank ?: 0
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            log.w { "failed_cell_click preferred quality lookup failed error=$e" }
            0
        }

    /**
     * Works on a snapshot q of the sheet that was open when the fetch started. Both modes query
     * qualities for one episode: Single uses eps.single(), which requires exactly one episode, and
     * Batch uses the first episode as representative for all. Every state update checks that the
     * current sheet still matches q, so a reply for a closed or replaced sheet is dropped.
     */
    private suspend fun fetchQualitiesInto() {
        val q = state.value.qualitySheet ?: return
        val eps = q.episodes.map { it.episodeNumber }
        val preferredQuality = qualitySelectionHelper.getPreferredQuality(videoId.toString())
        val result = when (q.submissionMode) {
            DownloadSubmissionMode.Single -> getDownloadEpisodeQualitiesUseCase(
                videoId,
                q.playerCode,
                episodeNumber = eps.single(),
            )
            DownloadSubmissionMode.Batch -> getDownloadEpisodeQualitiesUseCase(
                videoId,
                q.playerCode,
                episodeNumber = eps.first(),
            )
        }
        result.fold(
            ifLeft = { err ->
                updateState { current ->
                    current.qualitySheet?.takeIf { it.matches(q) }?.let { sheet ->
                        current.copy(
                            qualitySheet = sheet.copy(
                                isLoading = false,
                                errorMessage = qualitySheetErrorText(err),
                            ),
                        )
                    } ?: current
                }
            },
            ifRight = { options ->
                if (ijkBlocksDownload(state.value.ijkKernelAvailable, options)) {
                    // The source can only be handled by the ijk kernel: remember it and close the sheet.
                    var blocked = false
                    // blocked is set inside the update, so the toast is shown only if this exact
                    // sheet was closed here, not one the user had already replaced.
                    updateState { current ->
                        val sheet = current.qualitySheet ?: return@updateState current
                        if (!sheet.matches(q)) return@updateState current
                        blocked = true
                        current.copy(
                            ijkOnlySourceCodes = current.ijkOnlySourceCodes + q.playerCode,
                            qualitySheet = null,
                        )
                    }
                    if (blocked) {
                        log.i { "ijk_only_source_blocked source=${q.playerCode} episodes=$eps" }
                        poseEffect(DownloadSelectEffect.ShowMessage("当前设备不支持此格式下载"))
                    }
                    // Leaves the fold without filling in qualities, since the sheet is already
                    // gone.
                    return@fold
                }
                updateState { current ->
                    val sheet = current.qualitySheet ?: return@updateState current
                    // The preferred quality was read before the network call, and
                    // selectDefaultQualityCode matches it against the options that came back.
                    if (!sheet.matches(q)) return@updateState current
                    current.copy(
                        qualitySheet = sheet.copy(
                            isLoading = false,
                            errorMessage = null,
                            qualities = options,
                            selectedQualityCode = selectDefaultQualityCode(options, preferredQuality),
                        ),
                    )
                }
            },
        )
    }

    /**
     * Delegates to DownloadSpaceEstimator.findShortfall with the per-episode byte estimates, the
     * download manager's remaining pending bytes and the storage's free space.
     */
    internal suspend fun findSpaceShortfall(sources: List<Long>): DownloadSpaceEstimator.Shortfall? {
        return DownloadSpaceEstimator.findShortfall(
            sourceIds = sources,
            estimateBytes = { videoDownloadManager.pendingRemainingBytes() },
            availableBytes = { storageManager.getAvailableSpace() },
        )
    }

    /**
     * Drops submissions for another video or another download owner, then suspends until no local
     * submission is in flight before applying the result. Submissions dropped by the checks before
     * the try return without being acknowledged here; those that reach the try are acknowledged
     * even if applying them throws.
     */
    private suspend fun handleBatchSubmission(submission: BatchDownloadSubmission) {

        if (
            submission.request.videoId != videoId ||
            submission.ownerKey != authRepository.loginState.value.downloadOwnerKeyOrNull()
        ) return

        // Suspends until isSubmittingDownload is false, so an asynchronous result never
        // interleaves with a synchronous submit that is still running.
        state.first { !it.isSubmittingDownload }

        // 等待期间登录账号可能已切换，需重新校验归属
        if (submission.ownerKey != authRepository.loginState.value.downloadOwnerKeyOrNull()) return

        try {
            when (submission) {
                is BatchDownloadSubmission.Completed -> applyAsyncBatchResult(submission)
                is BatchDownloadSubmission.Failed -> restoreAsyncBatchFailure(submission)
            }
        } finally {
            // 无论处理成功与否都确认该提交
            batchDownloadStarter.acknowledgeSubmission(
                submissionId = submission.submissionId,
                ownerKey = submission.ownerKey,
            )
        }
    }

    /**
     * Clears the confirm dialog first so it closes whatever happens. It then re-validates access
     * and the episode's existence and Failed status against the snapshot taken before clearing,
     * and only then opens the single-episode quality sheet.
     */
    private fun handleConfirmFailedRetryCharge() {

        val current = state.value
        val episodeNumber = current.failedRetryConfirmEpisode ?: return
        updateState { it.copy(failedRetryConfirmEpisode = null) }

        if (current.isSubmittingDownload || !ensureDownloadAccess(current)) return

        val episode = current.episodes.firstOrNull { it.episodeNumber == episodeNumber } ?: return
        if (current.getEpisodeStatus(episodeNumber) != EpisodeDownloadStatus.Failed.INSTANCE) return

        log.i {
            "failed_cell_charge_confirmed episode=$episodeNumber source=${current.selectedSourceCode.orEmpty()}"
        }
        openQualitySheet(listOf(episode), DownloadSubmissionMode.Single)
    }

    /**
     * Same shape as the failed-retry confirm, but with no login or quota check; the episode must
     * still exist and still be Incomplete.
     */
    private fun handleConfirmIncompleteRedownload() {

        val current = state.value
        val episodeNumber = current.incompleteRedownloadEpisode ?: return
        updateState { it.copy(incompleteRedownloadEpisode = null) }
        if (current.isSubmittingDownload) return

        val episode = current.episodes.firstOrNull { it.episodeNumber == episodeNumber } ?: return
        if (current.getEpisodeStatus(episodeNumber) != EpisodeDownloadStatus.Incomplete.INSTANCE) return

        log.i {
            "incomplete_redownload_confirm episode=$episodeNumber source=${current.selectedSourceCode.orEmpty()}"
        }
        openQualitySheet(listOf(episode), DownloadSubmissionMode.Single)
    }

    /**
     * Commits the chosen quality. It re-checks the ijk gate against the sheet's qualities,
     * captures every episode's current status, marks them all Waiting with a PendingDownloadState
     * holding the previous status, and closes the sheet in the same update that sets
     * isSubmittingDownload. Example: episode 7 at None becomes Waiting with previousStatus None,
     * so any failure later restores None.
     */
    private fun handleConfirmQuality(quality: VideoQuality) {

        val current = state.value
        val selectedQualitySheet = current.qualitySheet ?: return
        if (current.isSubmittingDownload) return
        if (ijkBlocksDownload(current.ijkKernelAvailable, selectedQualitySheet.qualities)) {
            updateState {
                it.copy(
                    ijkOnlySourceCodes = it.ijkOnlySourceCodes + selectedQualitySheet.playerCode,
                    qualitySheet = null,
                )
            }
            poseEffect(DownloadSelectEffect.ShowMessage("当前设备不支持此格式下载"))
            return
        }
        val episodes = selectedQualitySheet.episodes
        val previousStatuses = episodes.associate { episode ->
            episode.episodeNumber to current.getEpisodeStatus(episode.episodeNumber)
        }
        val waitingStatuses = episodes.associate { episode ->
            episode.episodeNumber to EpisodeDownloadStatus.Waiting.INSTANCE
        }
        val pendingDownloads = episodes.associate { episode ->
            episode.episodeNumber to PendingDownloadState(
                episodeNum = episode.episodeNumber,
                playerCode = selectedQualitySheet.playerCode,
                qualityCode = quality.code,
                previousStatus = previousStatuses.getValue(episode.episodeNumber),
            )
        }

        updateState {
            it.copy(
                isSubmittingDownload = true,
                episodeDownloadStatuses = it.episodeDownloadStatuses + waitingStatuses,
                pendingDownloads = it.pendingDownloads + pendingDownloads,
                qualitySheet = null,
            )
        }

        // 提交前浮层已关闭；未建模异常只回滚本次提交的界面状态，取消异常照常抛出。
        backgroundScope.launch {
            // CancellationException is caught first and rethrown so cancellation is not treated as
            // a submit failure; any other throwable rolls back only this submission's episodes.
            try {
                submitDownloadOrder(selectedQualitySheet, quality, previousStatuses)
            } catch (throwable: CancellationException) {
                throw throwable
            } catch (throwable: Throwable) {
                log.e(throwable) { "下载提交发生未建模异常 mode=${selectedQualitySheet.submissionMode}" }
                restoreSubmissionState(previousStatuses)
                poseEffect(DownloadSelectEffect.ShowMessage("下载任务启动失败，请稍后重试"))
                return@launch
            }
            // Reached whenever submitDownloadOrder returns normally, including its early return
            // for lack of space and its error branch.
            refreshQuota()
        }
    }

    /**
     * QuotaExhausted opens the quota sheet; StorageInsufficient converts required bytes to MB with
     * integer division, so 157286400 bytes shows as 150 MB; every other error shows its message
     * adapted to the number of routes.
     */
    private fun handleDownloadError(error: DownloadError) {

        when (error) {
            DownloadError.QuotaExhausted -> openQuotaSheet(DownloadQuotaSheetReason.Exhausted)
            is DownloadError.StorageInsufficient -> {
                poseEffect(
                    DownloadSelectEffect.ShowMessage(
                        message = "存储空间不足，至少需要 ${error.required / 1024 / 1024} MB",
                    ),
                )
            }
            else -> poseEffect(
                DownloadSelectEffect.ShowMessage(message = routeAwareTip(error.message)),
            )
        }
    }


    /**
     * Chooses the failed cache entry, preferring one from the selected source, and starts the
     * retry precheck in the background; its result returns as a FailedRetryPrechecked action.
     * Example: entries from sources A and B with A selected pick A's entry; with only B's entry,
     * B's is used and sameSourceEntries is empty.
     */
    private fun handleFailedEpisodeClick(
        state: DownloadSelectState,
        episode: DownloadEpisode,
    ) {
        val episodeNumber = episode.episodeNumber
        val sourceCode = state.selectedSourceCode
        // Prefer an entry from the selected source, fall back to an entry from any source.
        val entries = failedEntriesByEpisode[episodeNumber].orEmpty()
        val sameSourceEntries = entries.filter { it.playerCode == sourceCode }
        val targetEntry = sameSourceEntries.firstOrNull() ?: entries.firstOrNull()
        // precheckingFailedEpisodes debounces rapid taps so at most one gate check per episode
        // is outstanding at a time.
        if (!precheckingFailedEpisodes.add(episodeNumber)) {
            log.i { "failed_cell_click episode=$episodeNumber source=${sourceCode.orEmpty()} branch=precheck_in_flight" }
            return
        }

        backgroundScope.launch {
            precheckFailedEpisodeClick(
                failedOnCurrentSource = sameSourceEntries,
                episodeNum = episodeNumber,
                sourceCode = sourceCode.orEmpty(),
                episode = episode,
                failedEntry = targetEntry,
            )
        }
    }

    /**
     * Removes the episode from the in-flight set first, so it becomes tappable again whatever the
     * outcome. A gate carrying a tip message shows the tip and stops; the log branch is
     * invalid_url_tip only for INVALID_URL_TIP and storage_full_tip for any other tip.
     */
    private fun handleFailedRetryPrechecked(action: DownloadSelectAction.FailedRetryPrechecked) {
        val episodeNumber = action.episode.episodeNumber
        precheckingFailedEpisodes.remove(episodeNumber)
        // A gate with a tip blocks the retry; the tip is shown instead.
        val storageBlockReason = action.gate.tipMessage
        if (storageBlockReason != null) {
            val branch = if (action.gate == FailedDownloadRetryGate.INVALID_URL_TIP) {
                "invalid_url_tip"
            } else {
                "storage_full_tip"
            }
            log.i { "failed_cell_click episode=$episodeNumber source=${action.sourceCode.orEmpty()} branch=$branch" }
            poseEffect(DownloadSelectEffect.ShowMessage(routeAwareTip(storageBlockReason)))
            return
        }
        // The precheck already retried the download without a charge, so nothing more is needed.
        if (action.retriedWithoutCharge) return
        val currentState = state.value
        // Re-check the state, which may have changed while the precheck ran.
        if (
            currentState.isSubmittingDownload ||
            currentState.selectedSourceCode != action.sourceCode ||
            currentState.qualitySheet != null ||
            currentState.failedRetryConfirmEpisode != null ||
            currentState.getEpisodeStatus(episodeNumber) != EpisodeDownloadStatus.Failed.INSTANCE
        ) {
            return
        }

        // failedOnSourceCount is passed through only for logging in the charge-confirm branch.
        continueFailedEpisodeRetry(
            state = currentState,
            episode = action.episode,
            failedOnSource = action.failedOnSourceCount,
        )
    }

    /**
     * Batch flow: checks run in the order submitting, ijk gate, access, empty selection.
     * selectedEpisodes is derived from the current episode list, so it can be shorter than
     * selectedEpisodeNumbers. Example: selected {1, 2, 3} while only 1 and 3 still resolve, so the
     * set shrinks to {1, 3} and the user must confirm again instead of the batch starting.
     */
    private fun handleRequestBatchDownload() {
        val currentState = state.value
        if (currentState.isSubmittingDownload) return
        if (rejectIjkBlockedSource(currentState)) return
        if (!ensureDownloadAccess(currentState)) return
        val selectedEpisodes = currentState.selectedEpisodes
        if (selectedEpisodes.isEmpty()) return
        if (selectedEpisodes.size != currentState.selectedEpisodeNumbers.size) {
            updateState {
                copy(
                    selectedEpisodeNumbers = selectedEpisodes.mapTo(mutableSetOf()) { it.episodeNumber },
                )
            }
            poseEffect(DownloadSelectEffect.ShowMessage("部分剧集已不可下载，请重新确认"))
            return
        }
        openQualitySheet(
            episodes = selectedEpisodes,
            submissionMode = DownloadSubmissionMode.Batch,
        )
    }

    /**
     * Single-episode tap: the ijk gate blocks only episodes with status None, so existing
     * downloads can still be inspected or played. The episode must be present and available in
     * displayEpisodes, and is then dispatched by status to the quality sheet, a message, the
     * failed-retry path, the incomplete confirm or playback.
     */
    private fun handleRequestDownload(episodeNumber: Int) {
        val currentState = state.value
        if (currentState.isSubmittingDownload) return
        // Only starting a new download is blocked for ijk sources.
        if (
            currentState.getEpisodeStatus(episodeNumber) == EpisodeDownloadStatus.None.INSTANCE &&
            rejectIjkBlockedSource(currentState)
        ) {
            return
        }
        if (!ensureDownloadAccess(currentState)) return
        val displayEpisode = currentState.displayEpisodes.firstOrNull { it.episodeNumber == episodeNumber }
            ?: return
        // An unavailable source or any rejection reason blocks the download and shows a message
        // built for this episode.
        if (!displayEpisode.sourceAvailable || displayEpisode.rejectionReason != null) {
            poseEffect(DownloadSelectEffect.ShowMessage(unavailableEpisodeMessage(currentState, episodeNumber)))
            return
        }
        val episode = currentState.episodes.firstOrNull { it.episodeNumber == episodeNumber }
            ?: return
        when (currentState.getEpisodeStatus(episodeNumber)) {
            is EpisodeDownloadStatus.None -> openQualitySheet(
                episodes = listOf(episode),
                submissionMode = DownloadSubmissionMode.Single,
            )

            is EpisodeDownloadStatus.Waiting -> poseEffect(DownloadSelectEffect.ShowMessage("该剧集正在等待下载"))
            is EpisodeDownloadStatus.Paused -> poseEffect(DownloadSelectEffect.ShowMessage("该剧集已暂停，请前往缓存列表恢复"))
            is EpisodeDownloadStatus.Downloading -> poseEffect(DownloadSelectEffect.ShowMessage("该剧集正在下载"))
            is EpisodeDownloadStatus.Failed -> handleFailedEpisodeClick(
                state = currentState,
                episode = episode,
            )

            is EpisodeDownloadStatus.Incomplete -> updateState {
                // Only records the episode; the confirm dialog's action leads to
                // handleConfirmIncompleteRedownload.
                copy(incompleteRedownloadEpisode = episodeNumber)
            }

            is EpisodeDownloadStatus.Downloaded -> poseEffect(
                DownloadSelectEffect.NavigateToEpisode(episodeNumber),
            )
        }
    }

    /**
     * Initial load. Quota and the cache badge are refreshed only when logged in. If the detail
     * load fails, episodes still load for the initial source code when one was given; otherwise
     * the screen shows the load-failed state. On success a source already chosen wins over the
     * video's default player code, and episode counts for the other sources are fetched only after
     * the active source's episodes have loaded.
     */
    private fun loadData() {
        backgroundScope.launch {
            if (state.value.isLoggedIn) {
                refreshQuotaAndCacheList(this)
            }

            val loadResult = loadVideoDetailWithPlayersUseCase.loadResolved(videoId.toString())

            when (loadResult) {
                is Either.Left -> {
                    val resolvedDefaultCode = state.value.selectedSourceCode.orEmpty()
                    if (resolvedDefaultCode.isNotEmpty()) {
                        // An empty resolved code means no initial source, so the failure path
                        // falls to the failed state.
                        loadEpisodes(resolvedDefaultCode)
                    } else {
                        updateState { copy(isLoading = false, isEpisodeLoadFailed = true) }
                    }
                }

                is Either.Right -> {
                    val videoDetail = loadResult.value
                    val items = videoDetail.players.map { player ->
                        VerticalPlaySourcePanelItem(
                            playerCode = player.code,
                            title = player.name,
                        )
                    }
                    val preferredSourceCode =
                        state.value.selectedSourceCode ?: videoDetail.defaultPlayerCode
                    updateState {
                        copy(
                            videoTitle = videoDetail.title,
                            playSources = items,
                            selectedSourceCode = preferredSourceCode,
                        )
                    }
                    if (preferredSourceCode == null) {
                        // With no source to load, loading just stops and the episode list stays
                        // empty.
                        updateState { copy(isLoading = false) }
                    } else {
                        loadEpisodes(preferredSourceCode)
                        loadOtherSourceEpisodeCounts(items, preferredSourceCode)
                    }
                }
            }
        }
    }

    /**
     * Loads episodes for one source and records its count in playSourceEpisodeCounts. A blank
     * title from the response keeps the current title, and only selected numbers still in the new
     * list are kept: selected {2, 9} against episodes 1 to 5 leaves {2}.
     */
    private suspend fun loadEpisodes(playerCode: String) {
        when (val result = getDownloadEpisodesUseCase(videoId, playerCode)) {
            is Either.Right -> {
                val data = result.value
                updateState {
                    copy(
                        isLoading = false,
                        isEpisodeLoadFailed = false,
                        videoTitle = data.videoTitle.ifBlank { videoTitle },
                        episodes = data.episodes,
                        playSourceEpisodeCounts = playSourceEpisodeCounts + (playerCode to data.episodes.size),
                        // 仅保留仍存在于新集列表中的已选集号
                        selectedEpisodeNumbers = selectedEpisodeNumbers
                            .filter { selected -> data.episodes.any { it.episodeNumber == selected } }
                            .toSet(),
                    )
                }
            }
            is Either.Left -> {
                val error = result.value
                // On failure the error message is shown and the screen shows the failed state;
                // episodes already in state are not cleared here.
                poseEffect(DownloadSelectEffect.ShowMessage(error.message))
                updateState {
                    copy(
                        isLoading = false,
                        isEpisodeLoadFailed = true,
                    )
                }
            }
        }
    }

    /** 非当前线路逐个拉集链补齐集数 badge(失败静默)。 */
    private suspend fun loadOtherSourceEpisodeCounts(
        sources: List<VerticalPlaySourcePanelItem>,
        activePlayerCode: String,
    ) {
        // Sources are queried one after another, and failures are skipped with no state change.
        sources
            .filterNot { it.playerCode == activePlayerCode }
            .forEach { source ->
                getDownloadEpisodesUseCase(videoId, source.playerCode).onRight { data ->
                    updateState {
                        copy(
                            playSourceEpisodeCounts = playSourceEpisodeCounts +
                                (source.playerCode to data.episodes.size),
                        )
                    }
                }
            }
    }

    /**
     * 失败提示:按集号去重(notifiedFailedEpisodes),已不再失败的集号移出;
     * 首次喂入只标记不提示,避免对既往失败集合补弹。
     */
    private fun notifyNewFailures(entries: List<CachedEpisodeEntry>) {
        // Example: a first emission with episode 2 failed only seeds the set. Then {2, 5} toasts
        // 5, {5} drops 2 from the set, and a later {2, 5} toasts 2 again.
        val failedEpisodeNumbers = entries.filter { it.status == CacheStatus.FAILED }
            .map { it.episodeNum }
        notifiedFailedEpisodes.retainAll(failedEpisodeNumbers.toSet())
        if (!failureSeeded) {
            notifiedFailedEpisodes.addAll(failedEpisodeNumbers)
            failureSeeded = true
            return
        }
        // add returns false for numbers already in the set, so several failed entries for one
        // episode produce a single toast.
        entries.filter { it.status == CacheStatus.FAILED }.forEach { entry ->
            if (notifiedFailedEpisodes.add(entry.episodeNum)) {
                poseEffect(
                    DownloadSelectEffect.ShowMessage(
                        routeAwareTip(downloadFailureToastText(entry.errorMessage)),
                    ),
                )
            }
        }
    }

    private fun observeBenefits() {
        val repository = benefitRepository ?: return
        // The observer gets the coroutine's own scope.
        backgroundScope.launch { observeBenefitUpdates(repository, scope = this) }
    }

    /**
     * 观察原生 IJK 内核可用性;确认不可用时打开下载闸门。
     * 可用或查询失败时维持默认状态。
     */
    private fun observeIjkKernelAvailability() {
        backgroundScope.launch {
            // Only an explicit false closes the gate; a missing binding or a thrown exception
            // yields null and leaves ijkKernelAvailable at its default.
            val available = runCatching {
                this@DownloadSelectViewModel.getKoin()
                    .scopeRegistry.rootScope
                    .getOrNull<IjkKernelAvailability>()
                    ?.isAvailable()
            }.getOrNull()
            if (available == false) {
                log.i { "ijk_kernel_unavailable download_gate=on" }
                updateState { copy(ijkKernelAvailable = false) }
            }
        }
    }

    /** 为当前线路打开画质 sheet,并在后台拉取画质列表。 */
    private fun openQualitySheet(
        episodes: List<DownloadEpisode>,
        submissionMode: DownloadSubmissionMode,
    ) {
        // Does nothing without a selected source or when the ijk gate rejects it. The sheet is
        // created with just the episodes, mode and source, and the player name falls back to empty
        // when the source is not in playSources; fetchQualitiesInto fills in the qualities.
        val current = state.value
        val playerCode = current.selectedSourceCode ?: return
        // ijk 内核不可用的线路拒绝开 sheet
        if (rejectIjkBlockedSource(current)) return
        val name = current.playSources.find { it.playerCode == playerCode }?.title.orEmpty()
        updateState {
            copy(
                qualitySheet = QualitySheetState(
                    episodes = episodes,
                    submissionMode = submissionMode,
                    playerCode = playerCode,
                    playerName = name,
                ),
            )
        }
        backgroundScope.launch { fetchQualitiesInto() }
    }

    // ───────── Quota / Benefit ─────────

    private fun openQuotaSheet(reason: DownloadQuotaSheetReason) {
        // 弹窗已显示时保持当前 state 不变
        updateState {
            // The first opening records the reason; calls made while the sheet is showing keep
            // that earlier reason.
            if (it.showQuotaExhaustedSheet) it
            else it.copy(showQuotaExhaustedSheet = true, quotaSheetReason = reason)
        }
        val repo = benefitRepository ?: return
        // The benefit catalog loads only when the download top-up switch is on and no catalog has
        // been loaded yet.
        if (!BenefitCenterSwitch.switches.value.downloadTopup) return
        if (repo.catalog.value != null) return
        backgroundScope.launch { loadBenefitCatalog(repo) }
    }

    /**
     * Optionally applies an optimistic remaining count, then fetches the real quota. Example with
     * remainToday 5: an optimistic value of 3 shows 3, -1 shows 0, and Int.MAX_VALUE keeps 5 but
     * sets vipUnlimited. The optimistic step does nothing while the quota is still null.
     */
    private fun refreshQuota(optimisticVipRemain: Int? = null) {
        val generation = ++quotaRefreshGeneration
        if (optimisticVipRemain != null) {
            updateState { state ->
                val old = state.quota ?: return@updateState state
                val unlimited = old.vipUnlimited || optimisticVipRemain == Int.MAX_VALUE
                state.copy(
                    quota = old.copy(
                        remainToday = if (unlimited) old.remainToday else optimisticVipRemain.coerceAtLeast(0),
                        vipUnlimited = unlimited,
                    ),
                )
            }
        }
        backgroundScope.launch {
            getDownloadQuotaUseCase().onRight { quota ->
                if (generation != quotaRefreshGeneration) return@launch
                updateState { state -> state.copy(quota = quota) }
            }
        }
    }

    /**
     * Quota and cache list are fetched in separate coroutines of the given scope; the badge counts
     * active plus waiting downloads, so 2 active and 3 waiting show 5.
     */
    internal fun refreshQuotaAndCacheList(scope: CoroutineScope) {
        scope.launch { refreshQuota() }
        scope.launch {
            getCacheListUseCase().onRight { data ->
                val cachingCount = data.cachingSummary.activeCount + data.cachingSummary.waitingCount
                updateState { it.copy(cachingBadgeCount = cachingCount) }
            }
        }
    }

    // ───────── Source switch ─────────

    /**
     * 当前选中的源在本设备不支持下载时弹出提示。
     *
     * @return true = 已拦截，调用方应直接 return；false = 放行继续正常流程
     */
    private fun rejectIjkBlockedSource(state: DownloadSelectState): Boolean {
        // Uses the state passed in, not the live state.
        if (!state.isSelectedSourceIjkBlocked) return false
        poseEffect(DownloadSelectEffect.ShowMessage("当前设备不支持此格式下载"))
        return true
    }

    private fun rejectedEpisodesMessage(count: Int): String = "$count 集暂不能缓存"

    /**
     * Unlike loadEpisodes, this leaves the selection alone, which SelectPlaySource has already
     * cleared, and ignores both outcomes if the user has selected a different source by the time
     * the result arrives.
     */
    private fun reloadEpisodes(code: String) {
        backgroundScope.launch {
            getDownloadEpisodesUseCase(videoId = videoId, code = code)
                .onRight { result ->
                    if (state.value.selectedSourceCode != code) return@onRight
                    updateState { s ->
                        s.copy(
                            episodes = result.episodes,
                            playSourceEpisodeCounts = s.playSourceEpisodeCounts + (code to result.episodes.size),
                            videoTitle = result.videoTitle.takeIf { it.isNotBlank() } ?: s.videoTitle,
                            isLoading = false,
                            isEpisodeLoadFailed = false,
                        )
                    }
                }
                .onLeft { error ->
                    if (state.value.selectedSourceCode != code) return@onLeft
                    updateState { it.copy(isLoading = false, isEpisodeLoadFailed = true) }
                    poseEffect(DownloadSelectEffect.ShowMessage(error.message))
                }
        }
    }

    /**
     * The asked flag is read and set before the effect is posted, so once it is set later calls
     * return false; if reading or writing the flag throws, the error is logged and no request is
     * made.
     */
    private fun requestNotificationPermissionOnce() {
        val settings = appSettings ?: return
        val shouldRequest = runCatching {
            if (settings.isDownloadNotificationPermissionAsked) return@runCatching false
            settings.markDownloadNotificationPermissionAsked()
            true
        }.getOrElse { e ->
            log.e(e) { "读写下载通知权限标记失败，本次不申请" }
            false
        }
        if (shouldRequest) {
            poseEffect(DownloadSelectEffect.RequestNotificationPermission)
        }
    }

    /**
     * Rolls back a failed asynchronous submission unless another submission owns the pending
     * entries. Each episode's restore status comes from its pending entry when that entry matches
     * this submission; otherwise a Waiting status becomes None and any other status is kept.
     * Example: episode 4 pending with previousStatus Paused goes back to Paused, while an
     * unmatched Waiting episode 6 becomes None.
     */
    private fun restoreAsyncBatchFailure(failure: BatchDownloadSubmission.Failed) {
        val current = state.value
        if (hasConflictingPendingSubmission(current, failure.submissionId, failure.request)) return

        val previousStatuses = failure.request.episodes.associate { episode ->
            val pending = current.pendingDownloads[episode.episodeNum]
                ?.takeIf { it.matches(failure.submissionId, failure.request) }
            episode.episodeNum to (pending?.previousStatus
                ?: if (current.getEpisodeStatus(episode.episodeNum) == EpisodeDownloadStatus.Waiting.INSTANCE) {
                    EpisodeDownloadStatus.None.INSTANCE
                } else {
                    current.getEpisodeStatus(episode.episodeNum)
                })
        }
        restoreSubmissionState(previousStatuses)
        // Only batch submissions clear their pending entries here.
        if (failure.request.submissionKind == DownloadSubmissionKind.BATCH) {
            updateState { state ->
                state.copy(
                    pendingDownloads = state.pendingDownloads - previousStatuses.keys,
                )
            }
        }
        handleDownloadError(failure.error)
    }

    // 提交失败时把各集状态恢复到提交前，并清除对应的待下载标记。
    private fun restoreSubmissionState(statuses: Map<Int, EpisodeDownloadStatus>) {
        // Clears isSubmittingDownload and folds each saved status into the status map through
        // restoreDownloadStatus, then drops those episodes from pendingDownloads.
        updateState { state ->
            state.copy(
                isSubmittingDownload = false,
                episodeDownloadStatuses = statuses.entries.fold(state.episodeDownloadStatuses) { acc, (episodeNumber, status) ->
                    restoreDownloadStatus(
                        currentStatuses = acc,
                        episodeNumber = episodeNumber,
                        status = status,
                    )
                },
                pendingDownloads = state.pendingDownloads - statuses.keys,
            )
        }
    }

    // 异步批量提交失败后恢复多选模式，并把这些分集重新加入已选集合。
    private fun restoreAsyncBatchFailureState(
        statuses: Map<Int, EpisodeDownloadStatus>,
        state: DownloadSelectState,
    ): DownloadSelectState =
        state.copy(
            isMultiSelect = true,
            selectedEpisodeNumbers = state.selectedEpisodeNumbers + statuses.keys,
        )

    // 逐个分片尝试免费重试，任一分片成功即返回 true，全部失败时返回 false。
    internal suspend fun retryFailedPartsWithoutCharge(
        episodeNumber: Int,
        partIds: List<Long>,
    ): Boolean {
        // Tries each part in order: a thrown exception is logged and skipped with return@forEach,
        // a false result moves on, and the first true returns at once. Example: parts [11, 12, 13]
        // where 11 throws and 12 succeeds return true without touching 13.
        partIds.forEach { partId ->
            val retried = try {
                batchDownloadControl.retryClaimedBatchPart(partId)
            } catch (throwable: CancellationException) {
                throw throwable
            } catch (throwable: Exception) {
                log.w {
                    "failed_cell_click episode=$episodeNumber partId=$partId retry without charge failed " +
                        "error=$throwable"
                }
                return@forEach
            }
            if (retried) {
                log.i {
                    "failed_cell_click episode=$episodeNumber partId=$partId " +
                        "branch=retry_without_charge"
                }
                return true
            }
        }
        return false
    }

    // 按当前线路数量调整提示文案。
    private fun routeAwareTip(message: String): String =
        adaptRouteTipToRouteCount(
            message = message,
            routeCount = state.value.playSources.size,
        )

    // 复用播放侧的画质选择规则，返回默认画质的 code。
    private fun selectDefaultQualityCode(
        options: List<DownloadQualityOption>,
        preferredQuality: VideoQuality?,
    ): String? {
        // Options are wrapped with empty play URLs so the playback-side selection rule can run on
        // the qualities alone; an index outside the list yields null.
        val resolvedOptions = options.map { option ->
            ResolvedQualityOption(
                quality = option.quality,
                playUrl = "",
            )
        }
        val selectedIndex = qualitySelectionHelper.selectQualityIndex(
            options = resolvedOptions,
            quality = preferredQuality,
            exactOption = null,
        )
        return resolvedOptions.getOrNull(selectedIndex)?.quality?.code
    }

    /**
     * Checks free space first; that check already rolls back on shortfall. It then builds one
     * request whose kind follows the sheet's mode, starts it, and sends a returned receipt to
     * applyBatchStartReceipt, or rolls back and routes the error on failure.
     */
    private suspend fun submitDownloadOrder(
        state: QualitySheetState,
        selectedQuality: VideoQuality,
        episodeStatuses: Map<Int, EpisodeDownloadStatus>,
    ) {
        if (!ensureSpaceForSelection(state, selectedQuality, episodeStatuses)) return
        val request = BatchDownloadRequest(
            videoId = videoId,
            playerCode = state.playerCode,
            playerName = state.playerName,
            quality = selectedQuality,
            // 逐集带上选集列表中的名称。
            episodes = state.episodes.map { episode ->
                BatchDownloadEpisode(
                    episodeNum = episode.episodeNumber,
                    episodeName = episode.name,
                )
            },
            submissionKind = if (state.submissionMode == DownloadSubmissionMode.Single) {
                DownloadSubmissionKind.SINGLE
            } else {
                DownloadSubmissionKind.BATCH
            },
        )
        batchDownloadStarter.start(request)
            .onRight { receipt ->
                applyBatchStartReceipt(
                    state = state,
                    receipt = receipt,
                    statuses = episodeStatuses,
                )
            }
            .onLeft { error ->
                restoreSubmissionState(episodeStatuses)
                handleDownloadError(error)
            }
    }

    /**
     * Selects every visible episode unless the page is already fully selected, in which case it
     * deselects them; which numbers are selectable and the maxSelectionCount cap are both passed
     * to updateSelectedEpisodes.
     */
    private fun toggleCurrentPageSelection() {
        val currentState = state.value
        if (!currentState.isMultiSelect) return
        if (rejectIjkBlockedSource(currentState) || !ensureDownloadAccess(currentState)) return
        val currentPageEpisodeNumbers = currentState.visibleEpisodes.map { episode ->
            episode.episodeNumber
        }
        updateState { state ->
            state.copy(
                selectedEpisodeNumbers = updateSelectedEpisodes(
                    selectedEpisodeNumbers = state.selectedEpisodeNumbers,
                    episodeNumbers = currentPageEpisodeNumbers,
                    selectableEpisodeNumbers = state.selectableEpisodeNumbers,
                    shouldSelect = !state.isCurrentPageFullySelected,
                    maxSelectionCount = state.maxSelectionCount,
                ),
            )
        }
    }

    /**
     * An unselectable episode shows the unavailability message. Selecting a new episode when the
     * selection is already at maxSelectionCount does nothing and shows no message, while
     * deselecting always goes through.
     */
    private fun toggleEpisodeSelection(episodeNumber: Int) {
        val currentState = state.value
        if (!currentState.isMultiSelect) return
        if (rejectIjkBlockedSource(currentState) || !ensureDownloadAccess(currentState)) return
        if (episodeNumber !in currentState.selectableEpisodeNumbers) {
            poseEffect(DownloadSelectEffect.ShowMessage(unavailableEpisodeMessage(currentState, episodeNumber)))
            return
        }
        val shouldSelect = episodeNumber !in currentState.selectedEpisodeNumbers
        if (
            shouldSelect &&
            currentState.selectedEpisodeNumbers.size >= currentState.maxSelectionCount
        ) {
            return
        }
        updateState { state ->
            state.copy(
                selectedEpisodeNumbers = updateSelectedEpisodes(
                    selectedEpisodeNumbers = state.selectedEpisodeNumbers,
                    episodeNumbers = listOf(episodeNumber),
                    selectableEpisodeNumbers = state.selectableEpisodeNumbers,
                    shouldSelect = shouldSelect,
                    maxSelectionCount = state.maxSelectionCount,
                ),
            )
        }
    }

    /**
     * Works on the visible order and does nothing if either end is not visible. Example: visible 1
     * to 10, from 7 to 3 gives indices 6 and 2, so subList(2, 7) is [3, 4, 5, 6, 7], reversed to
     * [7, 6, 5, 4, 3] so the list runs from the drag's start.
     */
    private fun updateSelectionRange(fromEpisode: Int, toEpisode: Int, selected: Boolean) {
        val currentState = state.value
        if (!currentState.isMultiSelect) return
        if (rejectIjkBlockedSource(currentState) || !ensureDownloadAccess(currentState)) return
        val episodeNumbers = currentState.visibleEpisodes.map { it.episodeNumber }
        val startIndex = episodeNumbers.indexOf(fromEpisode)
        val endIndex = episodeNumbers.indexOf(toEpisode)
        if (startIndex < 0 || endIndex < 0) return
        val rangeEpisodeNumbers = if (startIndex <= endIndex) {
            episodeNumbers.subList(startIndex, endIndex + 1)
        } else {
            episodeNumbers.subList(endIndex, startIndex + 1).asReversed()
        }
        updateState { state ->
            state.copy(
                selectedEpisodeNumbers = updateSelectedEpisodes(
                    selectedEpisodeNumbers = state.selectedEpisodeNumbers,
                    episodeNumbers = rangeEpisodeNumbers,
                    selectableEpisodeNumbers = state.selectableEpisodeNumbers,
                    shouldSelect = selected,
                    maxSelectionCount = state.maxSelectionCount,
                ),
            )
        }
    }
}
