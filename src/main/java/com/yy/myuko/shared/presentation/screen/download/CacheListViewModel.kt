/*
 * Turns the download database into the cache list screen's state. It subscribes to all download
 * tasks and combines them with per-video titles, watch states and network status. From these it
 * builds the in-progress summary card and one item per video that has completed parts, and it also
 * handles selection, deletion and bulk pause/resume actions. The first state is replayed from a
 * per-account snapshot. Later states are written back through a write gate keyed "default". The
 * bulk-action handler reads the episode list that the most recent task-stream emission stored in
 * cachingBulkEpisodesSnapshot, so it has nothing to act on until that stream has produced at least
 * one value.
 */
package com.yy.myuko.shared.presentation.screen.download

import arrow.core.Either
import com.yy.myuko.business.videodownload.DownloadErrorMarkers
import com.yy.myuko.business.videodownload.persistence.VideoDownloadDao
import com.yy.myuko.business.videodownload.persistence.VideoPartEntity
import com.yy.myuko.business.videodownload.persistence.VideoTaskWithParts
import com.yy.myuko.core.ui.foundation.viewmodel.AbsMviViewModel
import com.yy.myuko.feature.storagemanager.StorageManager
import com.yy.myuko.shared.data.cache.AccountSnapshot
import com.yy.myuko.shared.data.cache.SnapshotSeedTrace
import com.yy.myuko.shared.data.cache.mergeById
import com.yy.myuko.shared.domain.cache.usecase.DeleteCachedEpisodeUseCase
import com.yy.myuko.shared.domain.cache.usecase.ObserveEpisodeWatchStatesUseCase
import com.yy.myuko.shared.domain.cache.usecase.PruneMissingCachesUseCase
import com.yy.myuko.shared.domain.download.DownloadNetworkMonitor
import com.yy.myuko.shared.domain.download.usecase.PauseCachingEpisodeUseCase
import com.yy.myuko.shared.domain.download.usecase.ResumeCachingEpisodeUseCase
import com.yy.myuko.shared.domain.media.repository.MediaLibraryRepository
import java.util.concurrent.CancellationException
import kotlin.time.TimeSource
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.scan
import kotlinx.coroutines.flow.drop
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import com.yy.myuko.shared.domain.cache.error.CacheError
import com.yy.myuko.shared.domain.playback.model.EpisodeWatchProgress
import com.yy.myuko.shared.domain.playback.model.EpisodeWatchStatus
import com.yy.myuko.shared.domain.playback.model.VideoQuality
import com.yy.myuko.shared.domain.playback.model.formatQualityDisplay

/**
 * 缓存管理 - 2 级结构：视频列表 -> 集列表(在详情页内部). 顶部"正在缓存"卡片走 Task 维度聚合,
 * 列表项按 video_id 分组, 单项代表已 COMPLETED 的多部.用户删除 selectedVideoIds 强删除该
 * 影片所有已完成部(DeleteCachedEpisode 一次一 partId).
 */
class CacheListViewModel(
    private val listSnapshot: AccountSnapshot<CacheListSnapshot> =
        AccountSnapshot("cacheList", CacheListSnapshot.serializer()),
    private val downloadedDetailSnapshot: AccountSnapshot<DownloadedEpisodeDetailSnapshot> =
        AccountSnapshot("downloadedEpisodeDetail", DownloadedEpisodeDetailSnapshot.serializer()),
) : AbsMviViewModel<CacheListState, CacheListAction, CacheListEffect>(),
    KoinComponent {

    /**
     * Each dependency is resolved through Koin on first access. Resolution therefore happens
     * inside the background coroutines that first use it, not during construction.
     */
    private val dao: VideoDownloadDao by inject()
    private val deleteCachedEpisodeUseCase: DeleteCachedEpisodeUseCase by inject()
    private val pruneMissingCachesUseCase: PruneMissingCachesUseCase by inject()
    private val observeEpisodeWatchStatesUseCase: ObserveEpisodeWatchStatesUseCase by inject()
    private val mediaLibraryRepository: MediaLibraryRepository by inject()

    /**
     * Every snapshot write uses the key "default". Observers send states through offer(), and
     * onCleared sends the final state through flush(). The lambda supplies stableKey() as the
     * gate's comparison key.
     */
    private val snapshotGate = SnapshotWriteGate(listSnapshot) { it.stableKey() }

    /**
     * 初始状态:
     * - 非空 = 快照回放, 先渲染, observeTasks 收到真 list 后再 reconcile.
     * - null = 冷启 / 该账户无快照, 用默认状态.
     */
    override val initialState: CacheListState = run {
        // The timing covers only the snapshot peek. The record notes whether a snapshot existed,
        // so a cold start is reported separately from a replay.
        val seedStart = TimeSource.Monotonic.markNow()
        val snapshot = listSnapshot.peek()
        SnapshotSeedTrace.record("cacheList", snapshot != null, seedStart.elapsedNow().inWholeMilliseconds)
        snapshot?.toInitialState() ?: CacheListState()
    }

    /** 最近一次 cachingBulkEpisodes 结果, 供批量暂停 / 开始同步读取. */
    private var cachingBulkEpisodesSnapshot: List<CachingEpisodeUi> = emptyList()

    /**
     * Holds the job from the latest bulk action, so a BulkActionClicked that arrives while that
     * job is still active can be ignored.
     */
    private var bulkActionJob: Job? = null

    /** 页底存储统计文案. */
    private fun observeStorageFooter() {
        backgroundScope.launch {
            dao.observeAllTasks().cacheStorageFooterTexts(::readAvailableSpace)
                .catch { e ->
                    logger.w(e) { "页底存储统计失败" }
                }
                .collect { footerText ->
                    updateState { copy(storageFooterText = footerText) }
                    // Footer updates can arrive before the first task list. While the state is
                    // still loading, no snapshot is offered, so a half-empty loading state is
                    // never persisted.
                    if (!state.value.isLoading) {
                        snapshotGate.offer("default", CacheListSnapshot.of(state.value))
                    }
                }
        }
    }

    /**
     * The observers are launched before the handlers are registered. Each handler is stored in
     * actionHandlers under its action class and receives the action instance.
     */
    init {
        observeTasks()
        observeStorageFooter()
        runPruneInBackground()
        // Entering or leaving edit mode always clears the selection, so no ids carry over between
        // sessions.
        actionHandlers[CacheListAction.ToggleEditMode::class] = {
            updateState { copy(isEditing = !isEditing, selectedVideoIds = emptySet()) }
        }
        // Toggling flips one id's membership. For example, with {1, 2} selected, toggling 2 gives
        // {1}, and toggling 3 gives {1, 2, 3}.
        actionHandlers[CacheListAction.ToggleSelection::class] = { selection ->
            updateState {
                copy(
                    selectedVideoIds = if (selectedVideoIds.contains(selection.videoId)) {
                        selectedVideoIds - selection.videoId
                    } else {
                        selectedVideoIds + selection.videoId
                    },
                )
            }
        }
        // When isAllSelected is true the selection is cleared. Otherwise it becomes the ids of
        // every current video item.
        actionHandlers[CacheListAction.ToggleSelectAll::class] = {
            updateState {
                copy(
                    selectedVideoIds = if (isAllSelected) {
                        emptySet()
                    } else {
                        videoItems.map { item -> item.videoId }.toSet()
                    },
                )
            }
        }
        // This only asks the page to confirm. The actual deletion runs on ConfirmDelete, and
        // nothing happens when the selection is empty.
        actionHandlers[CacheListAction.DeleteSelected::class] = {
            if (state.value.hasSelection) {
                poseEffect(CacheListEffect.ShowDeleteConfirmDialog)
            }
        }
        actionHandlers[CacheListAction.ConfirmDelete::class] = { confirmDeleteSelected() }
        actionHandlers[CacheListAction.NavigateToDetail::class] = { detail ->
            poseEffect(CacheListEffect.NavigateToDownloadedEpisodeDetail(detail.videoId))
        }
        actionHandlers[CacheListAction.NavigateToCachingDetail::class] = {
            poseEffect(CacheListEffect.NavigateToCachingEpisodeDetail)
        }
        actionHandlers[CacheListAction.BulkActionClicked::class] = handler@{
            // 防连按, 上一次 bulk Job 仍 active 时直接忽略
            if (bulkActionJob?.isActive == true) return@handler
            val snapshot = cachingBulkEpisodesSnapshot
            // A null plan means the current episodes allow no bulk action, so the click does
            // nothing.
            val plan = cachingBulkActionOf(snapshot) ?: return@handler
            // The use cases are looked up optionally. If either one is missing, the click is
            // logged and dropped.
            val pause = getKoin().getOrNull<PauseCachingEpisodeUseCase>()
            val resume = getKoin().getOrNull<ResumeCachingEpisodeUseCase>()
            if (pause == null || resume == null) {
                logger.w { "全部暂停 / 全部开始：暂停 / 恢复用例没装配，忽略" }
                return@handler
            }
            // Network status is read once, at click time. With no monitor registered, the device
            // is treated as online.
            val online = getKoin().getOrNull<DownloadNetworkMonitor>()?.isOnline?.value ?: true
            bulkActionJob = backgroundScope.launch {
                executeCachingBulkAction(plan, snapshot, online, pause, resume)
            }
        }
    }

    /** 离开页面时写入最后一次已加载的状态. */
    override fun onCleared() {
        // Flush is used instead of offer so the last state is written as the page goes away. It is
        // skipped while loading, so a screen that never loaded does not overwrite the stored
        // snapshot.
        if (!state.value.isLoading) {
            snapshotGate.flush("default", CacheListSnapshot.of(state.value))
        }
        // Both snapshots are released only after the flush above. Releasing first would drop the
        // final write.
        listSnapshot.release()
        downloadedDetailSnapshot.release()
        super.onCleared()
    }

    /** 后台清理丢失的缓存, 不阻塞 UI. */
    private fun runPruneInBackground() {
        backgroundScope.launch {
            // Either.catch turns a thrown failure into a Left, and that Left is only logged.
            // Pruning never shows an error on screen.
            Either.catch { pruneMissingCachesUseCase() }.onLeft { e ->
                logger.w(e) { "PruneMissingCaches 执行失败" }
            }
        }
    }

    /**
     * Builds the main list pipeline. Tasks, title and watch-state metadata, and online status are
     * combined, and each combined emission updates the state and offers a snapshot.
     */
    private fun observeTasks() {
        backgroundScope.launch {
            val tasksFlow = dao.observeAllTasks()
            // vid 集合变化时才重启元数据订阅.
            val vidsFlow = tasksFlow
                .map { list -> list.map { it.task.vid }.distinct().sorted() }
                .distinctUntilChanged()
            // flatMapLatest cancels the previous title and watch-state subscription whenever the
            // vid set changes.
            val metadataFlow = vidsFlow.flatMapLatest { vids ->
                if (vids.isEmpty()) {
                    // combine waits for a first value from every source. An empty vid set
                    // therefore emits an empty pair at once, so the list can still render with no
                    // tasks.
                    flowOf(Pair<Map<Long, String>, WatchedEpisodesSnapshot>(emptyMap(), WatchedEpisodesSnapshot()))
                } else {
                    // Titles are fetched once per vid set, one vid at a time. A missing title
                    // becomes an empty string.
                    val labels = vids.associateWith { vid -> mediaLibraryRepository.getVideoTitle(vid).orEmpty() }
                    // 观看状态加载失败时记日志并提示
                    val watchStatesFlow = observeEpisodeWatchStatesUseCase(vids)
                        .scan(WatchedEpisodesSnapshot()) { previous, result -> reduceWatchStates(previous, result) }
                        .drop(1)
                        .onEach { snapshot ->
                            if (snapshot.loadFailed) {
                                // The message is posted once for each failed emission, while the
                                // badges keep the last successful data.
                                logger.e { "观察集级观看状态失败，保留最后一次成功数据" }
                                poseEffect(CacheListEffect.ShowMessage("加载观看状态失败"))
                            }
                        }
                    watchStatesFlow.map { snapshot -> labels to snapshot }
                }
            }
            // If no network monitor is registered, this is a constant true, so the summary never
            // enters offline mode.
            val onlineFlow: Flow<Boolean> = getKoin().getOrNull<DownloadNetworkMonitor>()?.isOnline ?: flowOf(true)

            combine(tasksFlow, metadataFlow, onlineFlow) { list, (titles, watchStates), online ->
                val summary = list.buildCachingSummary(!online)
                // Only tasks with at least one COMPLETED part become list items. Tasks that are
                // still downloading appear only in the summary card.
                val videoItems = list.filter { it.parts.any { p -> p.status == "COMPLETED" } }
                    .map { taskWithParts ->
                        val videoTitle = titles[taskWithParts.task.vid].orEmpty()
                        taskWithParts.toCacheVideoItem(
                            videoTitle = videoTitle,
                            watchedEpisodes = watchStates.byVideo[taskWithParts.task.vid].orEmpty(),
                        )
                    }
                // This stores the episodes read later by the BulkActionClicked handler, and it
                // happens on every combined emission.
                cachingBulkEpisodesSnapshot = cachingBulkEpisodes(list)
                summary to videoItems
            }
                .catch { e ->
                    logger.e(e) { "observeAllTasks 失败" }
                    // After catch, the stream has ended. No further task updates arrive until the
                    // ViewModel is recreated.
                    poseEffect(CacheListEffect.ShowMessage("加载缓存列表失败"))
                    // 失败时关掉 loading, 避免 UI 一直转圈.
                    updateState { copy(isLoading = false) }
                }
                .collect { (summary, items) ->
                    updateState {
                        copy(
                            isLoading = false,
                            cachingSummary = summary,
                            videoItems = mergeById(videoItems, items) { item -> item.videoId },
                            cachingBulkAction = cachingBulkActionOf(cachingBulkEpisodesSnapshot),
                        )
                    }
                    // Unlike the footer path, this is not gated on isLoading, because this update
                    // has just set isLoading to false.
                    snapshotGate.offer("default", CacheListSnapshot.of(state.value))
                }
        }
    }

    private fun VideoTaskWithParts.toCacheVideoItem(
        videoTitle: String,
        watchedEpisodes: Set<Int>,
    ): CacheVideoItem {
        // Only completed parts count toward an item. Episode numbers are de-duplicated and sorted,
        // so parts at episodes 3, 1 and 3 give [1, 3]. The size sums totalBytes of those parts
        // only, and a local cover path is preferred over the remote URL.
        val completed = parts.filter { it.status == "COMPLETED" }
        return CacheVideoItem(
            videoId = task.vid,
            videoTitle = videoTitle,
            coverUrl = task.coverLocalPath ?: task.coverUrl,
            completedEpisodeNumbers = completed.map { it.episodeNum }.distinct().sorted(),
            totalSizeBytes = completed.sumOf { it.totalBytes },
            completedPartIds = completed.map { it.id },
            quality = cachedQualityDisplay(completed),
            watchedEpisodeNumbers = watchedEpisodes,
        )
    }

    /**
     * 汇总未完成的 part: 下载中 / 排队 / 暂停 / 失败, 及平均进度和失败原因.
     */
    private fun List<VideoTaskWithParts>.buildCachingSummary(offline: Boolean): CachingSummaryUi {
        // Parts are sorted into buckets by status. Any status not matched below, such as
        // COMPLETED, is ignored by the summary.
        val activeParts = mutableListOf<VideoPartEntity>()
        val queuedParts = mutableListOf<VideoPartEntity>()
        val pausedParts = mutableListOf<VideoPartEntity>()
        val failedParts = mutableListOf<VideoPartEntity>()
        forEach { task ->
            task.parts.forEach { part ->
                when (part.status) {
                    "PROBING", "DOWNLOADING" -> activeParts.add(part)
                    "WAITING_CREDENTIAL", "QUEUED", "PENDING" -> queuedParts.add(part)
                    "FAILED" -> failedParts.add(part)
                    "PAUSED" -> if (DownloadErrorMarkers.isQueuedWhilePaused(part.errorMessage)) {
                        queuedParts.add(part)
                    } else {
                        pausedParts.add(part)
                    }
                }
            }
        }
        // Progress is the plain mean over all unfinished parts, and it is clamped below. For
        // example, progress values 0.5 and 1.0 give 0.75, and no unfinished parts gives 0.
        val unfinishedParts = activeParts + queuedParts + pausedParts + failedParts
        val progress = unfinishedParts
            .takeIf { it.isNotEmpty() }
            ?.map { it.progress }
            ?.average()
            ?.toFloat()
            ?: 0f
        // When offline, the active and waiting counts become zero and are folded into paused. For
        // example, 2 active, 1 queued and 1 paused gives paused = 4. The failed count is
        // unaffected.
        return CachingSummaryUi(
            activeCount = if (offline) 0 else activeParts.size,
            waitingCount = if (offline) 0 else queuedParts.size,
            totalProgress = progress.coerceIn(0f, 1f),
            failedCount = failedParts.size,
            pausedCount = if (offline) {
                activeParts.size + queuedParts.size + pausedParts.size
            } else {
                pausedParts.size
            },
            failureReason = summarizeDownloadFailures(failedParts.map { it.errorMessage }),
        )
    }

    private fun confirmDeleteSelected() {
        // The targets are read before launching, so selection changes made during deletion do not
        // alter what is deleted.
        val targetVideoIds = state.value.selectedVideoIds.toList()
        if (targetVideoIds.isEmpty()) return
        val targets = state.value.videoItems.filter { it.videoId in targetVideoIds }
        backgroundScope.launch {
            var successCount = 0
            // A video counts as a success only if every completed part deletes without a Left. Its
            // detail snapshot is cleared either way.
            targets.forEach { item ->
                var allSucceeded = true
                // 逐个 part 删除, 任一失败则该影片不计入成功数
                item.completedPartIds.forEach { partId ->
                    deleteCachedEpisodeUseCase(partId).onLeft { error ->
                        allSucceeded = false
                        logger.w { "删除 part 失败 videoId=${item.videoId} partId=$partId: $error" }
                    }
                }
                if (allSucceeded) successCount++
                downloadedDetailSnapshot.update(item.videoId.toString()) { null }
            }
            // For example, with 3 videos selected and one part failing on one of them, the message
            // reports 2. Edit mode is exited and the selection cleared even when some deletions
            // failed.
            poseEffect(CacheListEffect.ShowMessage("已删除 $successCount 部影片缓存"))
            updateState { copy(isEditing = false, selectedVideoIds = emptySet()) }
        }
    }

    /** 执行批量暂停 / 开始, 有提示文案时发给页面. */
    private suspend fun executeCachingBulkAction(
        plan: CachingBulkAction,
        episodes: List<CachingEpisodeUi>,
        online: Boolean,
        pause: PauseCachingEpisodeUseCase,
        resume: ResumeCachingEpisodeUseCase,
    ) {
        // runCachingBulkAction returns optional message text, and only a non-null message is
        // shown.
        runCachingBulkAction(plan, episodes, onPause = { pause(it) }, onStart = { resume(it) }, online = online)
            ?.let { poseEffect(CacheListEffect.ShowMessage(it)) }
    }

    /** 读可用空间, 没有 StorageManager 或读取失败时返回 null. */
    private suspend fun readAvailableSpace(): Long? {
        // Cancellation is rethrown so that the generic catch cannot swallow it. Any other failure
        // is logged and returned as null.
        return try {
            getKoin().getOrNull<StorageManager>()?.getAvailableSpace()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            logger.w(e) { "页底存储统计读可用空间失败" }
            null
        }
    }
}

/**
 * Blank and "default" qualities are skipped. The highest VideoQuality rank wins, and on equal rank
 * a part with a non-blank label is preferred. If nothing remains, the result is an empty string.
 */
internal fun cachedQualityDisplay(parts: List<VideoPartEntity>): String {
    val best = parts.filter { part ->
        part.quality.isNotBlank() && !part.quality.equals("default", ignoreCase = true)
    }.maxWithOrNull(
        compareBy<VideoPartEntity>({ part -> VideoQuality(part.quality).rank })
            .thenBy { part -> !part.qualityLabel.isNullOrBlank() },
    ) ?: return ""
    return formatQualityDisplay(best.quality, best.qualityLabel.orEmpty())
}

/**
 * Reduces the watch-state load result into the next snapshot. An [Either.Left] keeps the previous
 * badge data and only raises [WatchedEpisodesSnapshot.loadFailed].
 */
internal fun reduceWatchStates(
    previous: WatchedEpisodesSnapshot,
    result: Either<CacheError, List<EpisodeWatchProgress>>,
): WatchedEpisodesSnapshot = when (result) {
    is Either.Right -> WatchedEpisodesSnapshot(
        byVideo = result.value.groupBy { it.videoId }.mapValues { (_, episodes) ->
            episodes.filter { it.status == EpisodeWatchStatus.Completed }
                .map { it.episodeNum }
                .toSet()
        },
    )
    is Either.Left -> previous.copy(loadFailed = true)
}
