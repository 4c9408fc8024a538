/*
 * Pure functions behind the download selection state. They pick one status per episode from its
 * cache entries and reconcile those statuses with locally recorded pending downloads. They merge a
 * batch start result into state, either on the submitting path or asynchronously, and they handle
 * selection limits and user-facing texts. A pending record belongs to a submission when its
 * submission id, player code and quality code match, and that match decides which records a result
 * may change. Status maps hold no None entries: None means the episode is absent from the map.
 */
package com.yy.myuko.shared.presentation.screen.download

import com.yy.myuko.shared.domain.cache.model.CacheStatus
import com.yy.myuko.shared.domain.cache.model.CachedEpisodeEntry
import com.yy.myuko.shared.domain.download.error.DownloadError
import com.yy.myuko.shared.domain.download.model.BatchDownloadRequest
import com.yy.myuko.shared.domain.download.model.BatchDownloadStartResult
import com.yy.myuko.shared.domain.download.model.BatchEpisodeReason
import com.yy.myuko.shared.domain.download.model.DownloadQuota
import com.yy.myuko.shared.domain.download.model.EpisodeDownloadStatus

/**
 * 一集可能有多条缓存（不同线路 / 画质），取最"靠前"的一条作为该集状态：
 * 已下载 > 下载中 > 等待 > 暂停 > 不完整 > 失败。
 */
internal fun selectDominantEpisodeStatus(entries: List<CachedEpisodeEntry>): EpisodeDownloadStatus {
    // Only completed entries are collected here. A completed entry marked incomplete does not make
    // the episode Downloaded, but it can later make it Incomplete.
    val completed = entries.filter { it.status == CacheStatus.COMPLETED }
    return when {
        // The first branch that matches wins. Example: one complete entry plus one failed entry
        // gives Downloaded.
        completed.any { !it.isIncomplete } -> EpisodeDownloadStatus.Downloaded.INSTANCE
        // Reports the highest progress among the downloading entries. maxOf never sees an empty
        // list here, because this branch runs only when such an entry exists.
        entries.any { it.status == CacheStatus.DOWNLOADING } ->
            EpisodeDownloadStatus.Downloading(entries.filter { it.status == CacheStatus.DOWNLOADING }.maxOf { it.progress })
        entries.any {
            it.status == CacheStatus.PENDING || it.status == CacheStatus.QUEUED ||
                it.status == CacheStatus.PROBING || it.status == CacheStatus.WAITING_CREDENTIAL
        } -> EpisodeDownloadStatus.Waiting.INSTANCE
        entries.any { it.status == CacheStatus.PAUSED } -> EpisodeDownloadStatus.Paused.INSTANCE
        // Reached only when every completed entry is incomplete and nothing is downloading,
        // waiting or paused.
        completed.isNotEmpty() -> EpisodeDownloadStatus.Incomplete.INSTANCE
        // An empty entries list falls through every branch to None.
        entries.any { it.status == CacheStatus.FAILED } -> EpisodeDownloadStatus.Failed.INSTANCE
        else -> EpisodeDownloadStatus.None.INSTANCE
    }
}

/**
 * 缓存状态与待下载记录对账：缓存里已出现同线路条目的待下载集视为已落地，取缓存状态并移出待下载；
 * 其余待下载集仍显示等待。
 */
internal fun reconcileDownloadStatuses(
    observed: Map<Int, EpisodeDownloadStatus>,
    entries: List<CachedEpisodeEntry>,
    pendingDownloads: Map<Int, PendingDownloadState>,
): DownloadStatusReconciliation {
    // A pending episode stays pending until a cache entry with its episode number and the same
    // player code appears. Quality is not compared.
    val remaining = pendingDownloads.filter { (episodeNum, pending) ->
        entries.none { it.episodeNum == episodeNum && it.playerCode == pending.playerCode }
    }
    // None statuses are dropped first. Then each still-pending episode is forced to Waiting,
    // because the right side of + wins. Example: observed {3: Paused} with episode 3 still pending
    // gives {3: Waiting}.
    val statuses = observed.filterValues { it != EpisodeDownloadStatus.None.INSTANCE } +
        remaining.mapValues { EpisodeDownloadStatus.Waiting.INSTANCE }
    return DownloadStatusReconciliation(statuses = statuses, remainingPendingDownloads = remaining)
}

/** 待下载记录是否属于这次提交：线路、画质一致，且尚未记下其他提交号。 */
internal fun PendingDownloadState.matches(submissionId: String, request: BatchDownloadRequest): Boolean =
    (this.submissionId == null || this.submissionId == submissionId) &&
        playerCode == request.playerCode &&
        qualityCode == request.quality.code

/** 同一画质弹窗：同一批分集、同一线路、同一提交方式。 */
internal fun QualitySheetState.matches(other: QualitySheetState): Boolean =
    playerCode == other.playerCode &&
        submissionMode == other.submissionMode &&
        episodes.map { it.episodeNumber } == other.episodes.map { it.episodeNumber }

/** 请求中的分集已被另一次提交占用时为 true。 */
internal fun hasConflictingPendingSubmission(
    state: DownloadSelectState,
    submissionId: String,
    request: BatchDownloadRequest,
): Boolean = request.episodes.any { episode ->
    val pending = state.pendingDownloads[episode.episodeNum]
    // A record tied to another player, quality or submission id counts as a conflict, while an
    // episode with no record never does.
    pending != null && !pending.matches(submissionId, request)
}

/** 提交回执：被拒分集回到提交前状态并记下原因，其余分集记下提交号，结束提交中状态。 */
internal fun mergeBatchStartResult(
    state: DownloadSelectState,
    result: BatchDownloadStartResult,
    previousStatuses: Map<Int, EpisodeDownloadStatus>,
    submissionId: String,
): DownloadSelectState {
    var statuses = state.episodeDownloadStatuses
    // Each rejected episode gets back its status from before the submit, or is removed from the
    // map when it had none.
    result.rejectedEpisodes.keys.forEach { episodeNum ->
        statuses = restoreDownloadStatus(statuses, episodeNum, previousStatuses[episodeNum] ?: EpisodeDownloadStatus.None.INSTANCE)
    }
    // Rejected episodes lose their pending record. Only episodes listed in previousStatuses are
    // stamped with this submission id, and orderReceiptApplied is true only for the accepted ones.
    // Other records are left as they are.
    val pending = (state.pendingDownloads - result.rejectedEpisodes.keys).mapValues { (episodeNum, pending) ->
        if (episodeNum in previousStatuses) {
            pending.copy(submissionId = submissionId, orderReceiptApplied = episodeNum in result.acceptedEpisodes)
        } else {
            pending
        }
    }
    // Accepted episodes leave the selection and rejected ones stay selected. A new rejection
    // reason replaces an older one for the same episode.
    return state.copy(
        isSubmittingDownload = false,
        episodeDownloadStatuses = statuses,
        pendingDownloads = pending,
        batchRejectedReasons = state.batchRejectedReasons + result.rejectedEpisodes,
        selectedEpisodeNumbers = state.selectedEpisodeNumbers - result.acceptedEpisodes.toSet(),
    )
}

/** 异步提交结果：本次提交的被拒分集回到提交前状态并记下原因，接受的分集等缓存落地。 */
internal fun mergeAsyncBatchStartResult(
    state: DownloadSelectState,
    submissionId: String,
    request: BatchDownloadRequest,
    result: BatchDownloadStartResult,
): DownloadSelectState {
    var statuses = state.episodeDownloadStatuses
    var pending = state.pendingDownloads
    result.rejectedEpisodes.keys.forEach { episodeNum ->
        val record = pending[episodeNum]?.takeIf { it.matches(submissionId, request) } ?: return@forEach
        // Unlike mergeBatchStartResult, the status to restore comes from the pending record
        // itself.
        statuses = restoreDownloadStatus(statuses, episodeNum, record.previousStatus)
        pending = pending - episodeNum
    }
    // Only accepted records that match are stamped, and every other record keeps its fields.
    pending = pending.mapValues { (episodeNum, record) ->
        if (episodeNum in result.acceptedEpisodes && record.matches(submissionId, request)) {
            record.copy(submissionId = submissionId, orderReceiptApplied = true)
        } else {
            record
        }
    }
    // Leaves isSubmittingDownload and the selection unchanged. Rejection reasons are still added
    // for every rejected episode, including those whose record was skipped above.
    return state.copy(
        episodeDownloadStatuses = statuses,
        pendingDownloads = pending,
        batchRejectedReasons = state.batchRejectedReasons + result.rejectedEpisodes,
    )
}

/** 写回一集的状态；None 即去掉该集。 */
internal fun restoreDownloadStatus(
    currentStatuses: Map<Int, EpisodeDownloadStatus>,
    episodeNumber: Int,
    status: EpisodeDownloadStatus,
): Map<Int, EpisodeDownloadStatus> =
    if (status == EpisodeDownloadStatus.None.INSTANCE) {
        // Removing the key instead of storing None keeps the map free of None entries, as
        // reconcileDownloadStatuses also does.
        currentStatuses - episodeNumber
    } else {
        currentStatuses + (episodeNumber to status)
    }

/** 选中时按顺序加入可选分集直到上限；取消时移出这些分集。 */
internal fun updateSelectedEpisodes(
    selectedEpisodeNumbers: Set<Int>,
    episodeNumbers: List<Int>,
    selectableEpisodeNumbers: Set<Int>,
    shouldSelect: Boolean,
    maxSelectionCount: Int,
): Set<Int> {
    // Deselecting removes the given numbers whether or not they are selectable.
    if (!shouldSelect) return selectedEpisodeNumbers - episodeNumbers.toSet()
    // LinkedHashSet keeps the existing order and appends new picks at the end.
    val result = LinkedHashSet(selectedEpisodeNumbers)
    for (episodeNumber in episodeNumbers) {
        // The cap is checked before each add, so numbers already selected count toward it.
        // Example: selected {1, 2, 9}, max 5, candidates [1, 2, 4, 6, 7] adds 4 and 6, then stops
        // at 7. A selection already at or over the cap gains nothing and loses nothing.
        if (result.size >= maxSelectionCount) break
        if (episodeNumber in selectableEpisodeNumbers) result.add(episodeNumber)
    }
    return result
}

/** 不能选的分集点击后的提示。 */
internal fun unavailableEpisodeMessage(state: DownloadSelectState, episodeNumber: Int): String {
    // A number missing from displayEpisodes gets the no-source message.
    val item = state.displayEpisodes.firstOrNull { it.episodeNumber == episodeNumber }
    // The checks run in order. Example: an episode with no source reports the missing source even
    // if it also has a rejection reason.
    return when {
        item == null || !item.sourceAvailable -> "当前线路暂无该集资源，换个线路试试"
        item.ijkUnsupported -> "当前设备不支持此格式下载"
        item.rejectionReason == BatchEpisodeReason.CACHED -> "该剧集已缓存"
        item.rejectionReason == BatchEpisodeReason.DUPLICATE -> "该剧集已在缓存队列中"
        item.rejectionReason != null -> "该剧集暂不能缓存"
        // Reached only for an episode that has a source, a supported format and no rejection
        // reason.
        state.getEpisodeStatus(episodeNumber) != EpisodeDownloadStatus.None.INSTANCE -> "该剧集已在缓存列表中"
        else -> "该剧集暂不能缓存"
    }
}

/** 画质列表加载失败时弹窗里的文字。 */
internal fun qualitySheetErrorText(error: DownloadError): String =
    error.message.ifBlank { "画质加载失败，请重试" }

/** 已登录、今日下载权益生效且不是会员不限量时，入口展示权益生效态。 */
internal fun downloadBenefitActiveCard(
    isLoggedIn: Boolean,
    quota: DownloadQuota?,
    downloadBenefitToday: Boolean?,
): Boolean = isLoggedIn && downloadBenefitToday == true && quota?.vipUnlimited != true

/** 分集下载状态的文字，用于无障碍描述。 */
internal fun downloadStatusText(status: EpisodeDownloadStatus): String = when (status) {
    is EpisodeDownloadStatus.Downloaded -> "已下载"
    is EpisodeDownloadStatus.Downloading -> "下载中"
    is EpisodeDownloadStatus.Waiting -> "等待下载"
    is EpisodeDownloadStatus.Paused -> "已暂停"
    is EpisodeDownloadStatus.Incomplete -> "部分缺失"
    is EpisodeDownloadStatus.Failed -> "下载失败"
    else -> "未下载"
}
