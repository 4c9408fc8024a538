package com.yy.myuko.shared.presentation.screen.download

import co.touchlab.kermit.Logger
import com.yy.myuko.core.platform.logger
import com.yy.myuko.core.ui.foundation.viewmodel.AbsMviViewModel
import com.yy.myuko.shared.domain.ad.AdvertisingState
import com.yy.myuko.shared.domain.auth.model.LoginState
import com.yy.myuko.shared.domain.cache.model.CachedEpisodeEntry
import com.yy.myuko.shared.presentation.ad.TaskRewardSlotMemo
import com.yy.myuko.shared.presentation.ad.taskRewardWithheldFlow
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import org.koin.core.component.inject

/**
 * 下载集数选择页 ViewModel：维护多选 / 单集触发的选中集号集合与下载配额。
 */
class DownloadSelectViewModel(
    private val videoId: Long,
    private val initialCode: String,
) : AbsMviViewModel<DownloadSelectState, DownloadSelectAction, DownloadSelectEffect>(),
    KoinComponent {
    private var failureSeeded = false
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
    private val appSettings: AppSettings by lazy { get() }
    private val benefitRepository: BenefitRepository by lazy { get() }
    private val getVipPlansUseCase: GetVipPlansUseCase by inject()
    private val getVipCenterInfoUseCase: GetVipCenterInfoUseCase by inject()
    internal val adTaskRewardRunner: AdTaskRewardRunner by inject()
    internal val log: Logger = logger("DownloadSelectViewModel")
    private val notifiedFailedEpisodes = mutableSetOf<Int>()

    @Volatile
    internal var failedEntriesByEpisode: Map<Int, List<CachedEpisodeEntry>> = emptyMap()
    private val precheckingFailedEpisodes = mutableSetOf<Int>()

    @Volatile
    internal var latestCacheEntries: List<CachedEpisodeEntry> = emptyList()

    /**
     * Login state is read synchronously once here, and later changes arrive through the loginState
     * collector below. A blank initialCode becomes null instead of an empty source code.
     */
    override val initialState: DownloadSelectState = DownloadSelectState(
        videoId = videoId,
        selectedSourceCode = initialCode.takeIf { it.isNotBlank() },
        isLoggedIn = authRepository.loginState.value is LoginState.LoggedIn,
        isRewardedAdAvailable = adTaskRewardRunner.isRewardedAdAvailable,
    )

    init {
        loadData()
        observeBenefits()
        observeIjkKernelAvailability()
        backgroundScope.launch {
            // getOrNull keeps construction from throwing when either dependency is not registered
            // in Koin. The flow then receives null for the missing one.
            taskRewardWithheldFlow(getKoin().getOrNull<AdvertisingState>(), getKoin().getOrNull<TaskRewardSlotMemo>())
                .collect { withheld -> updateState { it.copy(taskRewardWithheld = withheld) } }
        }
        observeIjkKernelAvailability()

        backgroundScope.launch {
            authRepository.loginState
                .map { it is LoginState.LoggedIn }
                .distinctUntilChanged()
                .collect { isLoggedIn ->
                    updateState { it.copy(isLoggedIn = isLoggedIn) }
                }
        }

        backgroundScope.launch {
            cachedPlayRepository.observeVideoCaches(videoId).collect { entries ->
                latestCacheEntries = entries
                // Both fields are written before updateState, so anything reacting to the new
                // cachedEpisodeNums already reads entries at least this fresh. One episode number
                // can map to several failed entries.
                failedEntriesByEpisode =
                    entries.filter { it.state == CacheState.FAILED }.groupBy { it.episodeNum }
                // This set holds every cached episode in any state, failed ones included, so its
                // size can be smaller than the entry count.
                updateState { it.copy(cachedEpisodeNums = entries.map { e -> e.episodeNum }.toSet()) }
            }
        }

        // 缓存变更时检查并提示新出现的失败项
        backgroundScope.launch {
            // This is a second, independent subscription to the same cache flow. It only reports
            // newly failed items and does not depend on the fields set by the collector above.
            cachedPlayRepository.observeVideoCaches(videoId).collect(::notifyNewFailures)
        }

        // 打包阶段登记待完成批次，提交完成后提示结果
        backgroundScope.launch {
            // Packaging-phase events record which episode numbers the batch is expected to
            // produce. Every other phase is treated as the final result and only shows a summary
            // message.
            batchDownloadStarter.submissions.collect { submission ->
                if (submission.phase == BatchSubmissionPhase.Packaging) {
                    // 被拒绝的提交没有终态可等，清空待完成批次
                    if (!submission.accepted) {
                        // A rejected submission never reaches a final phase, so an empty pending
                        // batch is stored. Keeping the old list would leave a batch waiting on
                        // episodes that will never arrive.
                        batchDownloadControl.replacePendingBatch(emptyList())
                        return@collect
                    }
                    batchDownloadControl.replacePendingBatch(submission.expectedEpisodeNums)
                } else {
                    // The message is raised to WARNING as soon as one episode failed. For example,
                    // 4 submitted with 1 failed is a warning, while 5 submitted with 0 failed is a
                    // plain toast.
                    poseEffect(
                        DownloadSelectEffect.ShowMessage(
                            message = downloadSubmissionMessage(submission.submitted, submission.failed),
                            level = if (submission.failed > 0) AppStatusLevel.WARNING else AppStatusLevel.TOAST,
                        ),
                    )
                }
            }
        }

        // Handlers are keyed by action class, so registering the same class again replaces the
        // earlier handler.
        actionHandlers[DownloadSelectAction.RequestDownload::class] = { action: DownloadSelectAction.RequestDownload ->
            handleRequestDownload(action.episodeNum)
        }
        actionHandlers[DownloadSelectAction.ToggleMultiSelect::class] = { _: DownloadSelectAction.ToggleMultiSelect ->
            if (!state.value.isSubmittingDownload) {
                updateState { s ->
                    s.copy(
                        isMultiSelect = !s.isMultiSelect,
                        selectedEpisodeNums = emptySet(),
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
        actionHandlers[DownloadSelectAction.SelectEpisodePage::class] = { action: DownloadSelectAction.SelectEpisodePage ->
            updateState { s ->
                val maxIndex = (s.episodePages.size - 1).coerceAtLeast(0)
                s.copy(episodePageIndex = action.pageIndex.coerceIn(0, maxIndex))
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
        actionHandlers[DownloadSelectAction.SelectPlaySource::class] = { action: DownloadSelectAction.SelectPlaySource ->
            if (state.value.selectedSourceCode == action.code) {
                updateState { it.copy(showPlaySourcePanel = false) }
            } else {
                // Episodes, selection, page index, download states and the quality sheet all
                // belong to the previous source, so they are cleared before reloading. Choosing
                // the current source again only closes the panel and does not reload.
                updateState {
                    it.copy(
                        episodes = emptyList(),
                        isLoading = true,
                        isError = false,
                        selectedSourceCode = action.code,
                        showPlaySourcePanel = false,
                        selectedEpisodeNums = emptySet(),
                        episodePageIndex = 0,
                        episodeDownloadStates = emptyMap(),
                        qualitySheet = null,
                    )
                }
                reloadEpisodes(action.code)
            }
        }
        actionHandlers[DownloadSelectAction.ShowQuotaExhaustedSheet::class] =
            { _: DownloadSelectAction.ShowQuotaExhaustedSheet ->
                openQuotaSheet(DownloadQuotaSheetReason.ClaimMore)
            }
        actionHandlers[DownloadSelectAction.LoadExchangeData::class] = { _: DownloadSelectAction.LoadExchangeData ->
            if (!state.value.isExchangeDataLoading) {
                updateState { it.copy(isExchangeDataLoading = true, exchangeDataError = null) }
                backgroundScope.launch {
                    // Plans and center info are fetched concurrently. Errors become an empty list
                    // or null, so a failed fetch still ends with isExchangeDataLoading set to
                    // false.
                    val plansDeferred = async {
                        getVipPlansUseCase(PlanType.STANDARD).fold(
                            onSuccess = { it },
                            onError = { emptyList() },
                            onLoading = { emptyList() },
                        )
                    }
                    val centerDeferred = async {
                        getVipCenterInfoUseCase().fold(
                            onSuccess = { it },
                            onError = { null },
                            onLoading = { null },
                        )
                    }
                    val plans = plansDeferred.await()
                    val center = centerDeferred.await()
                    // A fresh Data state gives a level only to VIP users. A Stale state also
                    // accepts VipExpired. Any state without benefit data gives null.
                    val currentLevelId = when (val currentState = benefitRepository.state.value) {
                        is BenefitState.Data -> {
                            currentState.info.userInfo.levelId.takeIf { state.value.authorityStatus == DownloadAuthorityStatus.VIP }
                        }
                        is BenefitState.Stale -> {
                            currentState.data.userInfo.levelId.takeIf {
                                when (state.value.authorityStatus) {
                                    DownloadAuthorityStatus.VIP,
                                    DownloadAuthorityStatus.VipExpired,
                                    -> true
                                    DownloadAuthorityStatus.NonVip,
                                    DownloadAuthorityStatus.Unknown,
                                    -> false
                                }
                            }
                        }
                        BenefitState.Idle,
                        BenefitState.Loading,
                        is BenefitState.Error,
                        -> null
                    }
                    // The displayed balance includes locked coins, so 120 available plus 30 locked
                    // shows 150. Without center info it is 0.
                    val totalBalance = center?.let { it.coinAmount + it.coinLock } ?: 0L
                    updateState {
                        it.copy(
                            plans = plans,
                            exchangeGroups = center?.exchangeGroups.orEmpty(),
                            coinBalance = totalBalance,
                            currentLevelId = currentLevelId,
                            isExchangeDataLoading = false,
                        )
                    }
                }
            }
        }
        actionHandlers[DownloadSelectAction.UpdateExchangeData::class] =
            { action: DownloadSelectAction.UpdateExchangeData ->
                updateState {
                    it.copy(
                        plans = action.plans,
                        exchangeGroups = action.exchangeGroups,
                        coinBalance = action.coinBalance,
                        currentLevelId = action.currentLevelId,
                        isExchangeDataLoading = false,
                        exchangeDataError = null,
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
        actionHandlers[DownloadSelectAction.GoToLogin::class] = { _: DownloadSelectAction.GoToLogin ->
            updateState { it.copy(showLoginRequiredSheet = false) }
            poseEffect(DownloadSelectEffect.NavigateToLogin)
        }
        actionHandlers[DownloadSelectAction.WatchAdForPrivilege::class] =
            { _: DownloadSelectAction.WatchAdForPrivilege ->
                if (!state.value.isRewardedAdAvailable) {
                    poseEffect(DownloadSelectEffect.ShowMessage("这个功能暂未开放"))
                } else {
                    backgroundScope.launch {
                        adTaskRewardRunner.runTaskReward {
                            // The sheet closes only when the runner invokes this callback.
                            updateState { it.copy(showQuotaExhaustedSheet = false) }
                        }
                    }
                }
            }
        actionHandlers[DownloadSelectAction.PrivilegeGranted::class] = { _: DownloadSelectAction.PrivilegeGranted ->
            updateState { it.copy(showQuotaExhaustedSheet = false) }
            backgroundScope.launch {
                // The quota sheet is closed before this check, and the quota is not re-queried
                // while a submission is running. If the quota is still exhausted afterwards, the
                // sheet reopens with ClaimMore.
                if (state.value.isSubmittingDownload) return@launch
                getDownloadQuotaUseCase().onSuccess { quota ->
                    if (quota.isExhausted) openQuotaSheet(DownloadQuotaSheetReason.ClaimMore)
                }
            }
        }
        actionHandlers[DownloadSelectAction.NavigateToCacheList::class] =
            { _: DownloadSelectAction.NavigateToCacheList ->
                poseEffect(DownloadSelectEffect.NavigateToCacheList)
            }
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
        actionHandlers[DownloadSelectAction.RetryQualityLoad::class] = { _: DownloadSelectAction.RetryQualityLoad ->
            val qualitySheet = state.value.qualitySheet
            if (qualitySheet != null) {
                // The sheet is switched to loading before the coroutine starts, so the UI shows
                // progress at once.
                updateState { it.copy(qualitySheet = qualitySheet.copy(isLoading = true, errorMessage = null)) }
                backgroundScope.launch {
                    // The sheet is read again because it may have been dismissed before the
                    // coroutine runs. In that case nothing is fetched.
                    val sheet = state.value.qualitySheet ?: return@launch
                    getDownloadEpisodeQualitiesUseCase(
                        sheet.episodeNum,
                        sheet.targetPlayer,
                    ).collect { qualityResult ->
                        when (qualityResult) {
                            is Result.Loading -> Unit
                            is Result.Success -> updateState {
                                it.copy(
                                    qualitySheet = qualitySelectionHelper.buildQualitySheetState(
                                        videoId = videoId,
                                        episodeNum = sheet.episodeNum,
                                        playerCode = sheet.targetPlayer.code,
                                        qualities = qualityResult.data,
                                        onSuccessMessage = null,
                                    ),
                                )
                            }
                            is Result.Error -> updateState {
                                // On error the snapshot taken at launch is reused, keeping its
                                // episode and player while clearing the loading state.
                                it.copy(
                                    qualitySheet = sheet.copy(
                                        isLoading = false,
                                        errorMessage = qualityResult.error.getDownloadErrorMessage(),
                                    ),
                                )
                            }
                        }
                    }
                }
            }
        }
        actionHandlers[DownloadSelectAction.ConfirmIncompleteRedownload::class] =
            { _: DownloadSelectAction.ConfirmIncompleteRedownload ->
                handleConfirmIncompleteRedownload()
            }
        actionHandlers[DownloadSelectAction.DismissIncompleteRedownload::class] =
            { _: DownloadSelectAction.DismissIncompleteRedownload ->
                updateState { it.copy(incompleteRedownloadSheet = null) }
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
                updateState { it.copy(failedRetryChargeSheet = null) }
            }
        actionHandlers[DownloadSelectAction.RetryEpisodeLoad::class] = { _: DownloadSelectAction.RetryEpisodeLoad ->
            if (!state.value.isLoading) {
                updateState { it.copy(isLoading = true, isError = false) }
                loadData()
            }
        }
    }

}
