package com.yy.myuko.shared.presentation.screen.download

import co.touchlab.kermit.Logger
import com.yy.myuko.core.ui.foundation.viewmodel.AbsMviViewModel
import com.yy.myuko.shared.domain.benefit.BenefitCenterSwitch
import com.yy.myuko.shared.domain.download.BatchDownloadSubmission
import com.yy.myuko.shared.domain.download.model.DownloadSubmissionKind
import com.yy.myuko.shared.domain.download.model.EpisodeDownloadStatus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent

class DownloadSelectViewModel : AbsMviViewModel<DownloadSelectState, DownloadSelectAction, DownloadSelectEffect>(), KoinComponent {

    private val videoId: Long

    internal val log: Logger

    private var quotaRefreshGeneration: Long = 0

    // ───────── Quota / Benefit ─────────

    private fun openQuotaSheet(reason: DownloadQuotaSheetReason) {
        // 弹窗已显示时保持当前 state 不变
        updateState {
            // Returning the same state keeps the reason of the sheet already on screen.
            if (it.showQuotaExhaustedSheet) it
            else it.copy(showQuotaExhaustedSheet = true, quotaSheetReason = reason)
        }
        val repo = benefitRepository ?: return
        // The catalog is fetched only when top-up is switched on and no catalog is cached yet.
        if (!BenefitCenterSwitch.switches.value.downloadTopup) return
        if (repo.catalog.value != null) return
        backgroundScope.launch { loadBenefitCatalog(repo) }
    }

    private fun refreshQuota(optimisticVipRemain: Int? = null) {
        // Each call takes a new generation, so a response from an older, slower request is dropped
        // rather than overwriting a newer quota.
        val generation = ++quotaRefreshGeneration
        if (optimisticVipRemain != null) {
            updateState { state ->
                val old = state.quota ?: return@updateState state
                // Int.MAX_VALUE means unlimited. In that case remainToday keeps its old value;
                // otherwise a negative estimate is clamped to 0, so -1 shows as 0.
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

    internal fun refreshQuotaAndCacheList(scope: CoroutineScope) {
        scope.launch { refreshQuota() }
        scope.launch {
            getCacheListUseCase().onRight { data ->
                val cachingCount = data.cachingSummary.activeCount + data.cachingSummary.waitingCount
                updateState { it.copy(cachingCount = cachingCount) }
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
        if (!state.isSelectedSourceIjkBlocked) return false
        poseEffect(DownloadSelectEffect.ShowMessage("当前设备不支持此格式下载"))
        return true
    }

    private fun rejectedEpisodesMessage(count: Int): String = "$count 集暂不能缓存"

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
                            isEpisodesLoading = false,
                            isEpisodesError = false,
                        )
                    }
                }
                .onLeft { error ->
                    if (state.value.selectedSourceCode != code) return@onLeft
                    updateState { it.copy(isEpisodesLoading = false, isEpisodesError = true) }
                    poseEffect(DownloadSelectEffect.ShowMessage(error.message))
                }
        }
    }

    private fun requestNotificationPermissionOnce() {
        val settings = appSettings ?: return
        val shouldRequest = runCatching {
            // The flag is set before the effect is posted, so the request is shown at most once. A
            // storage error skips it for this time.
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

    private fun restoreAsyncBatchFailure(failure: BatchDownloadSubmission.Failed) {
        val current = state.value
        // A newer conflicting submission owns these episodes, so restoring here would undo it.
        if (hasConflictingPendingSubmission(current, failure.submissionId, failure.request)) return

        val previousStatuses = failure.request.episodes.associate { episode ->
            val pending = current.pendingDownloads[episode.episodeNum]
                ?.takeIf { it.matches(failure.submissionId, failure.request) }
            // With no matching pending record, a Waiting episode falls back to None and any other
            // status is kept.
            episode.episodeNum to (pending?.previousStatus
                ?: if (current.getEpisodeStatus(episode.episodeNum) == EpisodeDownloadStatus.Waiting) {
                    EpisodeDownloadStatus.None
                } else {
                    current.getEpisodeStatus(episode.episodeNum)
                })
        }
        restoreSubmissionState(previousStatuses)
        // Only batch submissions clear their pending and optimistic entries here.
        if (failure.request.submissionKind == DownloadSubmissionKind.BATCH) {
            updateState { state ->
                state.copy(
                    pendingDownloads = state.pendingDownloads - previousStatuses.keys,
                    optimisticCachedEpisodes = state.optimisticCachedEpisodes - previousStatuses.filterValues {
                        it == EpisodeDownloadStatus.Downloading
                    }.keys,
                )
            }
        }
        handleDownloadError(failure.error)
    }
}
