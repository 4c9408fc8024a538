/*
 * Shows the episodes that are still caching and keeps that list live while the screen is open.
 * Download tasks from the DAO are joined with video titles, cut down to parts in the caching
 * statuses and turned into UI rows, with speed sampled per part. Each list then goes through the
 * UpdateEpisodes action into state and a snapshot. A retry tap runs a precheck in the background,
 * then comes back as RetryPrechecked, then runs the retry and comes back as RetryCompleted, and
 * retryingPartIds blocks a second run for the same part. Download concurrency rights reload
 * whenever the login state emits, and the user's tier choice is saved through the local
 * preference.
 */
package com.yy.myuko.shared.presentation.screen.download

import androidx.lifecycle.viewModelScope

import com.yy.myuko.business.videodownload.VideoDownloadManager
import com.yy.myuko.business.videodownload.persistence.VideoDownloadDao
import com.yy.myuko.business.videodownload.persistence.VideoPartEntity
import com.yy.myuko.business.videodownload.persistence.VideoTaskEntity
import com.yy.myuko.business.videodownload.task.VideoPartStatus
import com.yy.myuko.core.io.FileSize.Companion.bytes
import com.yy.myuko.core.ui.foundation.viewmodel.AbsMviViewModel
import com.yy.myuko.feature.storagemanager.StorageManager
import com.yy.myuko.shared.data.cache.AccountSnapshot
import com.yy.myuko.shared.data.cache.SnapshotSeedTrace
import com.yy.myuko.shared.data.cache.mergeById
import com.yy.myuko.shared.domain.auth.AuthRepository
import com.yy.myuko.shared.domain.auth.model.LoginState
import com.yy.myuko.shared.domain.cache.usecase.DeleteDownloadedEpisodesUseCase
import com.yy.myuko.shared.domain.download.DownloadNetworkMonitor
import com.yy.myuko.shared.domain.download.downloadTraceLogger
import com.yy.myuko.shared.domain.download.usecase.BatchOrderAvailability
import com.yy.myuko.shared.domain.download.usecase.DownloadSpaceEstimator
import com.yy.myuko.shared.domain.download.usecase.GetDownloadQuotaUseCase
import com.yy.myuko.shared.domain.download.usecase.PauseCachingEpisodeUseCase
import com.yy.myuko.shared.domain.download.usecase.ResumeCachingEpisodeUseCase
import com.yy.myuko.shared.domain.download.usecase.RetryFailedDownloadUseCase
import com.yy.myuko.shared.domain.media.repository.MediaLibraryRepository
import com.yy.myuko.shared.domain.membership.DownloadConcurrencyOption
import com.yy.myuko.shared.domain.membership.DownloadConcurrencyPreference
import com.yy.myuko.shared.domain.membership.DownloadConcurrencyRights
import com.yy.myuko.shared.domain.membership.DownloadConcurrencyRightsRepository
import com.yy.myuko.shared.domain.membership.cappedToClientMax
import com.yy.myuko.shared.domain.membership.clampDownloadConcurrency
import com.yy.myuko.shared.domain.membership.hasNoUnlockLevel
import com.yy.myuko.shared.domain.membership.MembershipRepository

import kotlin.coroutines.cancellation.CancellationException

import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import kotlinx.datetime.Clock

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

import kotlin.time.TimeSource

/**
 * The default snapshot is stored under the key "cachingEpisodeDetail", the same key that
 * initialState passes to SnapshotSeedTrace.
 */
class CachingEpisodeDetailViewModel(
    private val detailSnapshot: AccountSnapshot<CachingEpisodeDetailSnapshot> =
        AccountSnapshot("cachingEpisodeDetail", CachingEpisodeDetailSnapshot.serializer()),
) : AbsMviViewModel<CachingEpisodeDetailState, Any, CachingEpisodeDetailEffect>(),
    KoinComponent {
    /**
     * Every snapshot write goes through this gate, which is given a key function that returns each
     * snapshot's stableKey; saveSnapshot always uses the slot "default".
     */
    private val snapshotGate = SnapshotWriteGate(detailSnapshot) { it.stableKey() }
    private val dao: VideoDownloadDao by inject()
    private val deleteDownloadedEpisodesUseCase: DeleteDownloadedEpisodesUseCase by inject()
    private val pauseCachingEpisodeUseCase: PauseCachingEpisodeUseCase by inject()
    private val resumeCachingEpisodeUseCase: ResumeCachingEpisodeUseCase by inject()
    private val retryFailedDownloadUseCase: RetryFailedDownloadUseCase by inject()
    private val getDownloadQuotaUseCase: GetDownloadQuotaUseCase by inject()
    private val videoDownloadManager: VideoDownloadManager by inject()
    private val storageManager: StorageManager by inject()
    /**
     * Keeps per-part samples between emissions: each row is sampled in toCachingEpisodeUi, entries
     * are dropped for parts that leave the list, and the stall timer clears them.
     */
    private val speedTracker = DownloadSpeedTracker()

    private val mediaLibraryRepository: MediaLibraryRepository by inject()

    // 有快照时用快照里的名单和底栏文本作为首屏状态，并记录一次读取耗时。
    override val initialState: CachingEpisodeDetailState = run {
        // The mark is taken just before peek, so the recorded time covers only the snapshot read.
        val offeredAt = TimeSource.Monotonic.markNow()
        val snapshot = detailSnapshot.peek()
        SnapshotSeedTrace.record("cachingEpisodeDetail", snapshot != null, offeredAt.elapsedNow().inWholeMilliseconds)
        if (snapshot != null) {
            CachingEpisodeDetailState(
                episodes = snapshot.episodes.map { it.toUi() },
                isLoading = false,
                storageFooterText = snapshot.storageFooterText,
            )
        } else {
            CachingEpisodeDetailState()
        }
    }

    // 以下依赖可能未注册，此时为 null。
    private val authRepository: AuthRepository? by lazy { getKoin().getOrNull<AuthRepository>() }
    private val downloadConcurrencyRepository: DownloadConcurrencyRightsRepository? by lazy {
        getKoin().getOrNull<DownloadConcurrencyRightsRepository>()
    }
    private val downloadConcurrencyPreference: DownloadConcurrencyPreference? by lazy {
        getKoin().getOrNull<DownloadConcurrencyPreference>()
    }
    private val batchOrderAvailability: BatchOrderAvailability? by lazy { getKoin().getOrNull<BatchOrderAvailability>() }
    // 用于把解锁等级码解析为套餐 levelId。
    private val membershipRepository: MembershipRepository? by lazy { getKoin().getOrNull<MembershipRepository>() }

    /**
     * Holds the raw list from the last UpdateEpisodes, before rows being deleted are filtered out;
     * ConfirmDelete rebuilds from it and the speed stall timer clears speeds on it.
     */
    private var latestEpisodes: List<CachingEpisodeUi> = initialState.episodes
    /**
     * Cancelled at the start of every refresh, so only the newest load can write state.
     */
    private var downloadConcurrencyLoadJob: Job? = null

    // 速度停顿计时：到期后清空各行的速度文本；每次重新调度前先取消。
    private var speedStallJob: Job? = null

    // 顶栏批量控件最近一次派发的 job；再次点击若在飞则合并忽略，禁重复派发。
    private var bulkActionJob: Job? = null

    // 「存储空间不足」水位：用于“新增失败 -> 提示一次”；非存储失败不提示。
    private var hasStorageFullEpisode = false

    // 首次发射只记录水位、不提示。
    private var storageFullSeeded = false

    // 等待会员兑换解锁的档位值；兑换完成或取消后清空。
    private var pendingUnlockValue: Int? = null

    init {
        // The raw list is kept before filtering, so a rebuild after a delete can bring back rows
        // whose deletion failed.
        actionHandlers.put(CachingEpisodeDetailAction.UpdateEpisodes::class) { action ->
            latestEpisodes = action.episodes
            // Rows in deletingPartIds stay hidden, so a DAO emission that arrives while a delete
            // is still running cannot show them again; setting isLoading to false also lets
            // saveSnapshot write.
            updateState {
                copy(
                    episodes = mergeById(
                        episodes,
                        action.episodes.filter { it.partId !in deletingPartIds },
                    ) { e: CachingEpisodeUi -> e.partId },
                    isLoading = false,
                )
            }
            // Uses offer rather than flush because this runs on every DAO emission; the final
            // flush happens in onCleared.
            saveSnapshot(flush = false)
        }
        actionHandlers.put(CachingEpisodeDetailAction.EpisodeClicked::class) { action ->
            val episode = state.value.episodes.firstOrNull { it.partId == action.partId }
            if (episode == null) {
                downloadTraceLogger.d {
                    "click dropped partId=${action.partId} reason=notInState known=${state.value.episodes.map { it.partId }}"
                }
                return@put
            }
            downloadTraceLogger.d {
                "click partId=${action.partId} interaction=${episode.interaction} status=${episode.statusText}" +
                    " progress=${episode.progress}"
            }
            when (episode.interaction) {
                // Pause and resume run in the background without waiting; the row changes only
                // when the DAO emits the new status.
                CachingEpisodeInteraction.PAUSE -> backgroundScope.launch { pauseCachingEpisodeUseCase(action.partId) }
                CachingEpisodeInteraction.RESUME -> backgroundScope.launch { resumeCachingEpisodeUseCase(action.partId) }
                CachingEpisodeInteraction.PLAY -> poseEffect(
                    CachingEpisodeDetailEffect.NavigateToPlayer(
                        partId = episode.partId,
                        videoId = episode.videoId,
                        episodeNum = episode.episodeNum,
                        playerCode = episode.playerCode,
                        quality = episode.quality,
                    ),
                )
                // 已在重试中的分集直接忽略，防止重复触发。
                CachingEpisodeInteraction.RETRY ->
                    if (action.partId !in state.value.retryingPartIds) {
                        // The part is marked before the precheck starts, so a second tap during
                        // the background check does nothing; RetryPrechecked removes the mark.
                        updateState { copy(retryingPartIds = retryingPartIds + action.partId) }
                        backgroundScope.launch {
                            // The quota check runs only when the gate says PROCEED. needsConfirm
                            // and retryWithoutConfirm can never both be true, and both are false
                            // when the gate blocks.
                            val gate = failedRetryGate(action.partId)
                            val proceed = gate == FailedDownloadRetryGate.PROCEED
                            val needsConfirm = proceed && retryWillChargeQuota()
                            // The result goes back through an action, so state changes after the
                            // precheck happen in the action handlers and not directly in this
                            // coroutine.
                            dispatchAction(
                                CachingEpisodeDetailAction.RetryPrechecked(
                                    partId = action.partId,
                                    tipMessage = gate.tipMessage,
                                    needsConfirm = needsConfirm,
                                    retryWithoutConfirm = proceed && !needsConfirm,
                                ),
                            )
                        }
                    }
            }
        }
        actionHandlers.put(CachingEpisodeDetailAction.BulkActionClicked::class) { _ ->
            // 再次点击若上一 job 仍在飞则直接忽略。
            if (bulkActionJob?.isActive == true) return@put
            // A null bulkAction means the top bar has nothing to offer, so the click does nothing.
            val action = state.value.bulkAction ?: return@put
            // The list is captured at click time; rows that arrive later are not part of this run.
            val episodes = state.value.episodes
            // 网络监视器未注册时视为在线。
            val online = getKoin().getOrNull<DownloadNetworkMonitor>()?.isOnline?.value ?: true
            bulkActionJob = backgroundScope.launch {
                // Parts are handled one after another, and each use case call is awaited before
                // the next.
                for (episode in episodes) {
                    when (action) {
                        CachingBulkAction.PAUSE_ALL ->
                            if (episode.interaction == CachingEpisodeInteraction.PAUSE) {
                                pauseCachingEpisodeUseCase(episode.partId)
                            }
                        CachingBulkAction.START_ALL ->
                            if (online && episode.interaction == CachingEpisodeInteraction.RESUME) {
                                resumeCachingEpisodeUseCase(episode.partId)
                            }
                        else -> Unit
                    }
                }
            }
        }
        actionHandlers.put(CachingEpisodeDetailAction.UpdateStorageFooter::class) { action ->
            updateState { copy(storageFooterText = action.text) }
        }
        actionHandlers.put(CachingEpisodeDetailAction.RetryPrechecked::class) { action ->
            updateState { copy(retryingPartIds = retryingPartIds - action.partId) }
            when {
                action.tipMessage != null -> poseEffect(CachingEpisodeDetailEffect.ShowMessage(action.tipMessage))
                action.needsConfirm -> poseEffect(
                    CachingEpisodeDetailEffect.ShowRetryConfirmDialog(action.partId),
                )
                action.retryWithoutConfirm -> startConfirmedRetry(action.partId)
            }
        }
        // Comes from the confirm dialog; startConfirmedRetry marks the part again and runs the
        // retry.
        actionHandlers.put(CachingEpisodeDetailAction.ConfirmRetry::class) { action ->
            startConfirmedRetry(action.partId)
        }
        actionHandlers.put(CachingEpisodeDetailAction.RetryCompleted::class) { action ->
            updateState { copy(retryingPartIds = retryingPartIds - action.partId) }
            // A null errorMessage means the retry succeeded, so no message is shown.
            action.errorMessage?.let { poseEffect(CachingEpisodeDetailEffect.ShowMessage(it)) }
        }
        actionHandlers.put(CachingEpisodeDetailAction.EnterEditMode::class) { _ ->
            updateState { copy(isEditing = true, selectedEpisodeIds = emptySet()) }
        }
        actionHandlers.put(CachingEpisodeDetailAction.ExitEditMode::class) { _ ->
            updateState { copy(isEditing = false, selectedEpisodeIds = emptySet()) }
        }
        actionHandlers.put(CachingEpisodeDetailAction.ToggleEpisodeSelection::class) { action ->
            updateState {
                copy(
                    selectedEpisodeIds = if (action.partId in selectedEpisodeIds) {
                        selectedEpisodeIds - action.partId
                    } else {
                        selectedEpisodeIds + action.partId
                    },
                )
            }
        }
        actionHandlers.put(CachingEpisodeDetailAction.ToggleSelectAll::class) { _ ->
            updateState {
                copy(
                    selectedEpisodeIds = if (isAllSelected) {
                        emptySet()
                    } else {
                        episodes.map { it.partId }.toSet()
                    },
                )
            }
        }
        actionHandlers.put(CachingEpisodeDetailAction.RequestDelete::class) { _ ->
            poseEffect(CachingEpisodeDetailEffect.ShowDeleteConfirmDialog)
        }
        actionHandlers.put(CachingEpisodeDetailAction.ConfirmDelete::class) { _ ->
            val selected = state.value.selectedEpisodeIds
            // With nothing selected, no dialog result can delete anything.
            if (selected.isEmpty()) return@put
            // 先把选中项从名单移除、退出编辑模式，并标记为删除中。
            updateState {
                copy(
                    episodes = episodes.filterNot { it.partId in selected },
                    isEditing = false,
                    selectedEpisodeIds = emptySet(),
                    deletingPartIds = deletingPartIds + selected,
                )
            }
            // The rows are already gone from the screen before this call returns.
            val result = deleteDownloadedEpisodesUseCase(selected)
            // 删除结束后按最新名单重建：删除失败的分集重新出现。
            val succeeded = selected - result.failedPartIds
            updateState {
                // Only this batch is removed from deletingPartIds, so ids from another delete that
                // is still running stay hidden. For example, with latestEpisodes [1,2,3,4],
                // selected {1,2,3}, failed {2} and part 4 still deleting, the list becomes [2].
                val nextDeleting = deletingPartIds - selected
                // This replaces the list from latestEpisodes instead of merging, so a failed part
                // comes back only if the last DAO list still contained it.
                copy(
                    episodes = latestEpisodes.filterNot { it.partId in nextDeleting || it.partId in succeeded },
                    deletingPartIds = nextDeleting,
                )
            }
            if (result.failedPartIds.isNotEmpty()) {
                poseEffect(
                    CachingEpisodeDetailEffect.ShowMessage(
                        CacheDeleteCopy.deleteFailedMessage(result.failedPartIds.size),
                    ),
                )
            }
        }

        // The observers start after every handler is registered, so the actions they dispatch
        // always find a handler.
        observeCachingEpisodes()
        observeDownloadConcurrency()
        observeBatchOrderAvailability()
        observeStorageFooter()
    }

    /** 仅在新出现「存储空间不足」的分集时提示一次；首次发射只记录状态。 */
    private fun notifyNewStorageFullFailures(episodes: List<CachingEpisodeUi>) {
        // For example, if the first emission already has a storage-full row, only the flag is set.
        // Later, a change from none to some shows the message once, and staying at some shows
        // nothing. Going back to none resets the flag, so the next storage-full row shows the
        // message again.
        val had = hasStorageFullEpisode
        // The match is on the exact status text, so any other wording does not count as a storage
        // failure.
        val has = episodes.any { it.statusText == "存储空间不足" }
        hasStorageFullEpisode = has
        if (!storageFullSeeded) {
            storageFullSeeded = true
            return
        }
        if (!had && has) {
            poseEffect(CachingEpisodeDetailEffect.ShowMessage("存储空间不足，请清理后继续"))
        }
    }

    /** 加载中不写快照；flush 为 true 时立即写入，否则交给 snapshotGate.offer。 */
    private fun saveSnapshot(flush: Boolean) {
        val current = state.value
        // The check uses the current state, so before the first episode list arrives without a
        // snapshot, nothing is written.
        if (current.isLoading) return
        val snapshot = CachingEpisodeDetailSnapshot.of(current.episodes, current.storageFooterText)
        if (flush) snapshotGate.flush("default", snapshot) else snapshotGate.offer("default", snapshot)
    }

    public override fun onCleared() {
        // The last state is written before the snapshot is released; super.onCleared runs last.
        saveSnapshot(flush = true)
        detailSnapshot.release()
        super.onCleared()
    }

    private fun observeStorageFooter() {
        viewModelScope.launch {
            // Reads the same task flow as the episode list; readAvailableSpace is passed in so the
            // footer can include the free space.
            dao.observeAllTasks()
                .cacheStorageFooterTexts(::readAvailableSpace)
                // 底栏文本出错时保持原样。
                .catch { }
                .collect { text -> dispatchAction(CachingEpisodeDetailAction.UpdateStorageFooter(text)) }
        }
    }

    private fun observeDownloadConcurrency() {
        val auth = authRepository
        // Without an auth repository, concurrency stays Unavailable and this method never reloads
        // it.
        if (auth == null) {
            updateState { copy(downloadConcurrency = DownloadConcurrencyUi.Unavailable(false)) }
            return
        }
        // Every login state emission triggers a full reload, which also cancels any load still
        // running.
        auth.loginState
            .onEach { refreshDownloadConcurrency() }
            .launchIn(backgroundScope)
    }

    private fun observeBatchOrderAvailability() {
        // If nothing is registered, isBatchOrderUnavailable keeps its default and the sheet is
        // never closed from here.
        val availability = batchOrderAvailability ?: return
        availability.batchOrderUnavailable
            .onEach { unavailable ->
                updateState {
                    copy(
                        isDownloadConcurrencySheetVisible = isDownloadConcurrencySheetVisible && !unavailable,
                        isBatchOrderUnavailable = unavailable,
                    )
                }
            }
            .launchIn(backgroundScope)
    }

    /** 读取可用存储空间；存储管理未注册或出错时返回 null。 */
    private suspend fun readAvailableSpace(): Long? = try {
        // Cancellation is thrown again so the caller's coroutine still stops; any other failure is
        // logged and gives null.
        getKoin().getOrNull<StorageManager>()?.getAvailableSpace()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        downloadTraceLogger.w { "storage footer available space failed error=$e" }
        null
    }

    /** 重新加载下载并发权益；加载成功后回调 [syncUi]。 */
    fun refreshDownloadConcurrency(syncUi: ((DownloadConcurrencyRights) -> Unit)? = null) {
        downloadConcurrencyLoadJob?.cancel()
        val auth = authRepository
        val repository = downloadConcurrencyRepository
        val preference = downloadConcurrencyPreference
        // Logged out, or any of the three dependencies missing, marks concurrency Unavailable and
        // closes the sheet.
        if (auth == null || auth.loginState.value !is LoginState.LoggedIn || repository == null || preference == null) {
            updateState {
                copy(
                    downloadConcurrency = DownloadConcurrencyUi.Unavailable(false),
                    isDownloadConcurrencySheetVisible = false,
                )
            }
            return
        }
        // Rights that are already Ready stay on screen during the reload, so only a first load or
        // a retry after failure shows Loading.
        if (state.value.downloadConcurrency !is DownloadConcurrencyUi.Ready) {
            updateState { copy(downloadConcurrency = DownloadConcurrencyUi.Loading) }
        }
        // The owner is captured before launching; the checks inside compare against it to see
        // whether the account changed during the fetch.
        val launchOwner = preference.currentOwner()
        downloadConcurrencyLoadJob = backgroundScope.launch {
            // A failed fetch gives null and leads to Unavailable. The value stored in Ready is
            // what applyFetchedFor returns from the capped rights, not the raw server response.
            // When launchOwner or that return value is null, the coroutine ends without touching
            // state.
            val rights = repository.rights().getOrNull()
                // 回灌本地偏好：批量下载按它的生效值限并发；账号已变时为 null，丢弃结果。
                ?.let { preference.applyFetchedFor(launchOwner ?: return@launch, it.cappedToClientMax()) ?: return@launch }
            // 加载期间账号已切换时丢弃结果。
            if (preference.currentOwner() != launchOwner) return@launch
            if (rights == null) {
                updateState { copy(downloadConcurrency = DownloadConcurrencyUi.Unavailable(false)) }
                return@launch
            }
            updateState { copy(downloadConcurrency = DownloadConcurrencyUi.Ready(rights)) }
            // The callback runs after Ready is written, so it sees the same rights that are shown
            // on screen.
            syncUi?.invoke(rights)
        }
    }

    fun onDownloadConcurrencyClick() {
        when (state.value.downloadConcurrency) {
            is DownloadConcurrencyUi.Ready ->
                updateState { copy(isDownloadConcurrencySheetVisible = true) }
            // A tap while loading is ignored.
            DownloadConcurrencyUi.Loading -> Unit
            is DownloadConcurrencyUi.Unavailable -> {
                poseEffect(CachingEpisodeDetailEffect.DownloadConcurrencyHint("暂时无法设置同时缓存数量，请稍后再试"))
                // The hint is always shown, but a reload is tried only when logged in, because
                // refreshDownloadConcurrency would mark it Unavailable again anyway.
                if (authRepository?.loginState?.value is LoginState.LoggedIn) refreshDownloadConcurrency()
            }
        }
    }

    fun dismissDownloadConcurrencySheet() {
        updateState { copy(isDownloadConcurrencySheetVisible = false) }
    }

    fun onDownloadConcurrencyOptionClick(option: DownloadConcurrencyOption) {
        // Option taps count only while rights are Ready.
        val ready = state.value.downloadConcurrency as? DownloadConcurrencyUi.Ready ?: return
        when {
            // Options that have no unlock level are checked first, before the locked flag.
            option.hasNoUnlockLevel -> {
                updateState { copy(isDownloadConcurrencySheetVisible = false) }
                poseEffect(CachingEpisodeDetailEffect.DownloadConcurrencyHint("该档位暂未开放"))
            }
            option.locked -> {
                // The tier value is remembered so that onMembershipExchanged can select it once it
                // is unlocked; levelId may be null when it cannot be resolved.
                pendingUnlockValue = option.value
                val levelId = resolveUnlockLevelId(option.unlockLevelCode)
                updateState { copy(isDownloadConcurrencySheetVisible = false) }
                poseEffect(CachingEpisodeDetailEffect.ShowVipExchange(levelId))
            }
            else -> {
                val targetValue = clampDownloadConcurrency(option.value)
                val record = downloadConcurrencyPreference?.currentRecord()
                // intendedValue is the value last chosen in the local record, or the tapped value
                // when no record exists.
                val intendedValue = record?.chosen ?: targetValue
                when {
                    // The sheet just closes only when both the server's selected value and the
                    // local choice already match. For example, with selected 3 and local chosen 2,
                    // tapping 3 gives intended 2, which is not 3, so 3 is selected and synced
                    // again.
                    targetValue == ready.rights.selected && intendedValue == targetValue ->
                        updateState { copy(isDownloadConcurrencySheetVisible = false) }
                    else -> selectDownloadConcurrency(targetValue)
                }
            }
        }
    }

    private fun selectDownloadConcurrency(chosen: Int) {
        val preference = downloadConcurrencyPreference ?: return
        // When the preference returns no preview record, nothing changes and the sheet stays open.
        val previewRecord = preference.selectLocally(chosen) ?: return
        // The shown rights are updated to the preview before the sync, so the sheet and hint
        // reflect the choice at once.
        updateReadyRights { it.copy(selected = previewRecord) }
        updateState {
            copy(
                isDownloadConcurrencySheetVisible = false,
                isDownloadConcurrencyPending = true,
            )
        }
        poseEffect(CachingEpisodeDetailEffect.DownloadConcurrencySelected(downloadConcurrencySelectedHint(previewRecord)))
        backgroundScope.launch {
            preference.syncSelection()
            // isDownloadConcurrencyPending is cleared only after syncSelection returns.
            updateState { copy(isDownloadConcurrencyPending = false) }
        }
    }

    /** 会员兑换完成后刷新权益；待解锁档位已解锁且未选中时选中它。 */
    fun onMembershipExchanged() {
        val unlockedValue = pendingUnlockValue
        // Cleared before the reload, so a later exchange cannot reuse an old tier.
        pendingUnlockValue = null
        refreshDownloadConcurrency { rights ->
            val tier = rights.options.firstOrNull { tier ->
                unlockedValue != null && tier.value == unlockedValue && !tier.locked
            }
            // Nothing is selected if no tier was pending, the tier is still locked, or it is
            // already selected.
            if (tier != null && tier.value != rights.selected) {
                selectDownloadConcurrency(tier.value)
            }
        }
    }

    /** 兑换弹层关闭：清除待解锁档位。 */
    fun onVipExchangeDismissed() {
        pendingUnlockValue = null
    }

    /** 仅在权益已就绪时变换权益。 */
    private fun updateReadyRights(transform: (DownloadConcurrencyRights) -> DownloadConcurrencyRights) {
        updateState {
            // Returning this leaves state unchanged while rights are Loading or Unavailable.
            val ready = downloadConcurrency as? DownloadConcurrencyUi.Ready ?: return@updateState this
            copy(downloadConcurrency = DownloadConcurrencyUi.Ready(transform(ready.rights)))
        }
    }

    /** 先按非 0 的等级码匹配套餐，再按 levelId 匹配。 */
    private fun resolveUnlockLevelId(unlockLevelCode: String?): String? {
        // A null or blank code gives a null levelId, and the exchange effect is still sent with
        // it.
        val code = unlockLevelCode.takeUnless { it.isNullOrBlank() } ?: return null
        val levels = membershipRepository?.catalog?.value?.levels ?: return null
        // For example, with code "3", a level whose levelCode is 3 wins; failing that, a level
        // whose levelId is "3" is used. A levelCode of 0 never matches, so the code "0" can only
        // match a levelId.
        return levels.firstOrNull { level ->
            level.levelCode != 0 && level.levelCode.toString() == code
        }?.levelId ?: levels.firstOrNull { it.levelId == code }?.levelId
    }

    /** 查询配额失败时按 null 交给 downloadRetryWillCharge 判断。 */
    private suspend fun retryWillChargeQuota(): Boolean {
        val quota = try {
            // Cancellation is thrown again; any other failure is logged and passed on as a null
            // quota.
            getDownloadQuotaUseCase().getOrNull()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            downloadTraceLogger.w { "retry quota lookup failed error=$e" }
            null
        }
        return downloadRetryWillCharge(quota)
    }

    /** 重试前检查：查不到分集时直接放行，否则按失败原因和剩余空间判断。 */
    private suspend fun failedRetryGate(partId: Long): FailedDownloadRetryGate {
        // A failed lookup is treated like a missing part, so the retry is allowed.
        val part: VideoPartEntity? = try {
            dao.getPart(partId)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            downloadTraceLogger.w { "retry gate part lookup failed partId=$partId error=$e" }
            null
        }
        if (part == null) return FailedDownloadRetryGate.PROCEED
        // The gate gets the part's single error message and a check that reports true when
        // findShortfall finds a shortfall for this part's remaining bytes together with other
        // pending downloads.
        return checkFailedDownloadRetryGate(listOf(part.errorMessage)) {
            try {
                DownloadSpaceEstimator.findShortfall(
                    sourceIds = listOf(videoDownloadManager.estimatedRemainingBytes(part)),
                    estimateBytes = { videoDownloadManager.pendingRemainingBytes() },
                    availableBytes = { storageManager.getAvailableSpace() },
                ) != null
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                downloadTraceLogger.w { "retry gate space check failed partId=$partId error=$e" }
                false
            }
        }
    }

    private fun startConfirmedRetry(partId: Long) {
        // Returns early for a part that is already retrying; RetryPrechecked clears the mark
        // before calling this, and ConfirmRetry relies on the same guard.
        if (partId in state.value.retryingPartIds) return
        updateState { copy(retryingPartIds = retryingPartIds + partId) }
        backgroundScope.launch {
            // leftOrNull gives the error side of the result, which is null when the retry
            // succeeded.
            val error = retryFailedDownloadUseCase(partId).leftOrNull()
            val message = error?.message?.let { adaptRouteTipToRouteCount(it, 0) }
            // Sent back as an action so the handler clears retryingPartIds and shows any error.
            dispatchAction(CachingEpisodeDetailAction.RetryCompleted(partId, message))
        }
    }

    @OptIn(ExperimentalCoroutinesApi::class)
    private fun observeCachingEpisodes() {
        viewModelScope.launch {
            // This DAO flow is collected twice: directly by combine, and once more through the
            // titles flow.
            val tasks = dao.observeAllTasks()
            // Titles are read again only when the vid list changes.
            val titles = tasks
                .map { taskList -> taskList.map { it.task.vid } }
                .distinctUntilChanged()
                .map { vids -> vids.associateWith { vid -> mediaLibraryRepository.getVideoTitle(vid).orEmpty() } }
            // Runs again when either the tasks or the titles emit; now is read once per run, so
            // all rows in one list share the same timestamp.
            combine(tasks, titles) { taskList, titleByVid ->
                val now = Clock.System.now().toEpochMilliseconds()
                taskList.flatMap { task ->
                    task.parts
                        .filter { part -> CACHING_STATUSES.any { it.name == part.status } }
                        .map { part ->
                            toCachingEpisodeUi(part, task.task, titleByVid[task.task.vid].orEmpty(), now)
                        }
                }
            }.collect { episodes ->
                notifyNewStorageFullFailures(episodes)
                // Drops tracker entries for parts that left the list, so their old samples are not
                // kept.
                speedTracker.retainOnly(episodes.map { it.partId }.toSet())
                dispatchAction(CachingEpisodeDetailAction.UpdateEpisodes(episodes))
                // Called after every emission, so the 15-second timer starts again each time;
                // speeds are cleared only after 15 seconds without a new emission.
                scheduleSpeedStallClear(episodes)
            }
        }
    }

    /** 名单中有速度文本时，15 秒后清空速度并广播 [CachingEpisodeDetailAction.UpdateEpisodes]。 */
    private fun scheduleSpeedStallClear(episodes: List<CachingEpisodeUi>) {
        speedStallJob?.cancel()
        // When no row shows a speed, the old timer is still cancelled and no new one starts.
        val hasActiveSpeed = episodes.any { it.downloadSpeedText.isNotEmpty() }
        if (!hasActiveSpeed) return
        speedStallJob = viewModelScope.launch {
            delay(15_000L)
            speedTracker.clearSpeeds()
            // Works on latestEpisodes and sends the result back through UpdateEpisodes, so the
            // deletion filter and snapshot offer apply; because this does not pass through
            // collect, it does not start the timer again.
            val cleared = latestEpisodes.map { episode ->
                if (episode.downloadSpeedText.isNotEmpty()) episode.copy(downloadSpeedText = "") else episode
            }
            dispatchAction(CachingEpisodeDetailAction.UpdateEpisodes(cleared))
        }
    }

    private fun toCachingEpisodeUi(
        part: VideoPartEntity,
        task: VideoTaskEntity,
        title: String,
        emittedAt: Long,
    ): CachingEpisodeUi {
        // Only the DOWNLOADING status is passed to the tracker as active.
        val isActive = part.status == "DOWNLOADING"
        val speed = speedTracker.sample(
            part.id,
            part.downloadedBytes,
            part.updatedAt,
            isActive,
            maxOf(emittedAt, part.updatedAt),
        )
        val cachedSizeText = formatCachedSize(
            cachedBytes = part.downloadedBytes,
            totalBytes = part.totalBytes,
            cachedCount = part.hlsSegmentIndex,
            totalCount = part.hlsSegmentCount,
        )
        // No speed sample gives an empty string, which is the value the stall timer checks for.
        val speedText = speed?.let { "${it.bytes}/s" } ?: ""
        val interaction = cachingInteractionOf(part.status, part.errorMessage)
        return CachingEpisodeUi(
            partId = part.id,
            videoId = part.vid.toString(),
            episodeNum = part.episodeNum,
            episodeName = formatCachedEpisodeName(null, part.episodeNum),
            quality = part.quality,
            qualityLabel = part.qualityLabel.orEmpty(),
            playerCode = part.playerCode,
            coverUrl = task.coverLocalPath ?: task.coverUrl,
            videoName = title,
            progress = part.progress,
            fileSizeText = cachedSizeText,
            downloadSpeedText = speedText,
            interaction = interaction,
            statusText = downloadStatusText(part.status, part.errorMessage),
            isTransferring = isTransferringStatus(part.status),
            isOfflinePaused = isOfflinePausedPart(part.status, part.errorMessage),
        )
    }

    companion object {
        /**
         * Only parts in one of these seven statuses appear on this screen; parts in any other
         * status are left out of the list.
         */
        private val CACHING_STATUSES = setOf(
            VideoPartStatus.DOWNLOADING,
            VideoPartStatus.PROBING,
            VideoPartStatus.QUEUED,
            VideoPartStatus.PENDING,
            VideoPartStatus.WAITING_CREDENTIAL,
            VideoPartStatus.PAUSED,
            VideoPartStatus.FAILED,
        )
    }
}
