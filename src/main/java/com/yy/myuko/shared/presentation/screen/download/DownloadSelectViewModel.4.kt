package com.yy.myuko.shared.presentation.screen.download

import co.touchlab.kermit.Logger
import com.yy.myuko.core.ui.foundation.viewmodel.AbsMviViewModel
import com.yy.myuko.shared.domain.download.BatchDownloadSubmission
import com.yy.myuko.shared.domain.download.downloadOwnerKeyOrNull
import com.yy.myuko.shared.domain.download.ijkBlocksDownload
import com.yy.myuko.shared.domain.download.error.DownloadError
import com.yy.myuko.shared.domain.download.model.EpisodeDownloadStatus
import com.yy.myuko.shared.domain.playback.model.VideoQuality
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent

class DownloadSelectViewModel(
    private val videoId: Long,
) : AbsMviViewModel<DownloadSelectState, DownloadSelectAction, DownloadSelectEffect>(), KoinComponent {
    private val log = Logger.withTag("DownloadSelectVM")

    private suspend fun handleBatchSubmission(submission: BatchDownloadSubmission) {

        // Results for another video or another login owner are dropped here before the try, so
        // they are never acknowledged by this screen.
        if (
            submission.request.videoId != videoId ||
            submission.ownerKey != getAuthRepository().loginState.value.downloadOwnerKeyOrNull()
        ) return

        // Suspends until any in-flight submission finishes, so an async batch result cannot
        // overwrite the Waiting and pending state that submission has just written.
        state.first { !it.isSubmittingDownload }

        // 等待期间登录账号可能已切换，需重新校验归属
        if (submission.ownerKey != getAuthRepository().loginState.value.downloadOwnerKeyOrNull()) return

        // The early returns above skip acknowledgement; only a submission that passes both owner
        // checks reaches this finally.
        try {
            when (submission) {
                is BatchDownloadSubmission.Completed -> applyAsyncBatchResult(submission)
                is BatchDownloadSubmission.Failed -> restoreAsyncBatchFailure(submission)
            }
        } finally {
            // 无论处理成功与否都确认该提交
            getBatchDownloadStarter().acknowledgeSubmission(
                submissionId = submission.submissionId,
                ownerKey = submission.ownerKey,
            )
        }
    }

    private fun handleConfirmFailedRetryCharge() {

        val current = state.value
        val episodeNumber = current.failedRetryConfirmEpisode ?: return
        // The confirm prompt is cleared before the checks below, so it closes even when one of
        // them aborts.
        updateState { it.copy(failedRetryConfirmEpisode = null) }

        if (current.isSubmittingDownload || !ensureDownloadAccess(current)) return

        val episode = current.episodes.firstOrNull { it.episodeNumber == episodeNumber } ?: return
        // Re-checks the status against the snapshot; only an episode still Failed proceeds to the
        // quality sheet.
        if (current.getEpisodeStatus(episodeNumber) != EpisodeDownloadStatus.Failed) return

        log.i {
            "failed_cell_charge_confirmed episode=$episodeNumber source=${current.selectedSourceCode.orEmpty()}"
        }
        openQualitySheet(listOf(episode), DownloadSubmissionMode.Single)
    }

    private fun handleConfirmIncompleteRedownload() {

        val current = state.value
        val episodeNumber = current.incompleteRedownloadEpisode ?: return
        updateState { it.copy(incompleteRedownloadEpisode = null) }
        if (current.isSubmittingDownload) return

        val episode = current.episodes.firstOrNull { it.episodeNumber == episodeNumber } ?: return
        if (current.getEpisodeStatus(episodeNumber) != EpisodeDownloadStatus.Incomplete) return

        log.i {
            "incomplete_redownload_confirm episode=$episodeNumber source=${current.selectedSourceCode.orEmpty()}"
        }
        openQualitySheet(listOf(episode), DownloadSubmissionMode.Single)
    }

    private fun handleConfirmQuality(quality: VideoQuality) {

        val current = state.value
        val selectedQualitySheet = current.qualitySheet ?: return
        if (current.isSubmittingDownload) return
        // A blocked source is remembered in ijkOnlySourceCodes and the sheet closes without any
        // status change.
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
        // Captured before the episodes switch to Waiting; these values become recoveryStatus and
        // are what restoreSubmissionState rolls back to.
        val previousStatuses = episodes.associate { episode ->
            episode.episodeNumber to current.getEpisodeStatus(episode.episodeNumber)
        }
        val waitingStatuses = episodes.associate { episode ->
            episode.episodeNumber to EpisodeDownloadStatus.Waiting
        }
        val pendingDownloads = episodes.associate { episode ->
            episode.episodeNumber to PendingDownloadState(
                episodeNumber = episode.episodeNumber,
                sourceCode = selectedQualitySheet.playerCode,
                qualityCode = quality.code,
                recoveryStatus = previousStatuses.getValue(episode.episodeNumber),
            )
        }

        // isSubmittingDownload is set synchronously before launching, so a second confirm returns
        // at the guard above.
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
            try {
                submitDownloadOrder(selectedQualitySheet, quality, previousStatuses)
            } catch (throwable: CancellationException) {
                throw throwable
            } catch (throwable: Throwable) {
                log.e(throwable) { "下载提交发生未建模异常 mode=${selectedQualitySheet.submissionMode}" }
                restoreSubmissionState(previousStatuses)
                poseEffect(DownloadSelectEffect.ShowMessage("下载任务启动失败，请稍后重试"))
                // Skips refreshQuota after a failed submission.
                return@launch
            }
            refreshQuota()
        }
    }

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

}
