package com.yy.myuko.shared.presentation.screen.download

import androidx.compose.runtime.internal.StabilityInferred
import co.touchlab.kermit.Logger
import com.yy.myuko.core.ui.foundation.viewmodel.AbsMviViewModel
import com.yy.myuko.shared.data.app.local.AppSettings
import com.yy.myuko.shared.domain.benefit.BenefitRepository
import com.yy.myuko.shared.domain.cache.model.CachedEpisodeEntry
import com.yy.myuko.shared.domain.download.BatchDownloadSubmission
import com.yy.myuko.shared.domain.download.model.BatchDownloadStartReceipt
import com.yy.myuko.shared.domain.download.model.DownloadEpisode
import com.yy.myuko.shared.domain.download.model.DownloadSubmissionKind
import com.yy.myuko.shared.domain.download.model.EpisodeDownloadStatus
import com.yy.myuko.shared.domain.download.usecase.DownloadSpaceEstimator
import com.yy.myuko.shared.domain.playback.model.VideoQuality
import java.util.concurrent.CancellationException
import org.koin.core.component.KoinComponent

@StabilityInferred(parameters = 1)
class DownloadSelectViewModel(
    private val videoId: Long,
) : AbsMviViewModel<DownloadSelectState, DownloadSelectAction, DownloadSelectEffect>(DownloadSelectState(videoId)),
    KoinComponent {

    internal val log: Logger = Logger.withTag("DownloadSelectViewModel")

    @Volatile
    internal var latestCacheEntries: List<CachedEpisodeEntry> = emptyList()

    private val appSettings: AppSettings? by lazy {
        getKoin().getOrNull<AppSettings>()
    }

    private val benefitRepository: BenefitRepository? by lazy {
        // Any exception while resolving is turned into null, the same as an absent binding.
        runCatching { getKoin().getOrNull<BenefitRepository>() }.getOrNull()
    }

    private fun applyAsyncBatchResult(completed: BatchDownloadSubmission.Completed) {
        // When hasConflictingPendingSubmission reports a conflict for this submission id and
        // request, the result is dropped whole: no state merge, no quota refresh and no message.
        if (hasConflictingPendingSubmission(state.value, completed.submissionId, completed.request)) return
        val rejected = completed.result.rejectedEpisodes.keys
        updateState {
            val merged = mergeAsyncBatchStartResult(this, completed.submissionId, completed.request, completed.result)
            // Read the volatile field once so grouping and reconciliation both see the same list.
            val cacheEntries = latestCacheEntries
            val cachedStatuses = cacheEntries
                .groupBy { it.episodeNum }
                .mapValues { (_, entries) -> selectDominantEpisodeStatus(entries) }
            val reconciliation = reconcileDownloadStatuses(cachedStatuses, cacheEntries, merged.pendingDownloads)
            // Pending episodes that the cache has already resolved
            val resolved = merged.pendingDownloads.keys - reconciliation.remainingPendingDownloads.keys
            // With nothing resolved, the merged state is kept as is, including its pending map.
            if (resolved.isEmpty()) return@updateState merged
            var episodeStatuses = merged.episodeDownloadStatuses
            for (episodeNum in resolved) {
                val status = reconciliation.statuses[episodeNum]
                // A resolved episode with no reconciled status loses its entry instead of keeping
                // a stale one.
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
        // Quota is refreshed even when every episode was rejected.
        refreshQuota(completed.result.remaining)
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

    private fun applyBatchStartReceipt(
        state: QualitySheetState,
        receipt: BatchDownloadStartReceipt,
        statuses: Map<Int, EpisodeDownloadStatus>,
    ) {
        val result = receipt.result
        updateState { mergeBatchStartResult(this, result, statuses, receipt.submissionId) }
        // The empty-accepted case is checked first, so an all-rejected batch gets the
        // whole-selection message instead of the count message. With nothing rejected, no message
        // is shown.
        val message = when {
            result.acceptedEpisodes.isEmpty() -> "\u9009\u4e2d\u7684\u90fd\u4e0d\u80fd\u7f13\u5b58"
            result.rejectedEpisodes.isEmpty() -> null
            else -> rejectedEpisodesMessage(result.rejectedEpisodes.size)
        }
        if (message != null) {
            poseEffect(DownloadSelectEffect.ShowMessage(message))
        }
        // Notification permission is requested only if at least one episode was accepted.
        if (result.acceptedEpisodes.isNotEmpty()) {
            requestNotificationPermissionOnce()
        }
    }

    private fun continueFailedEpisodeRetry(state: DownloadSelectState, episode: DownloadEpisode, failedOnSource: Int) {
        val episodeNumber = episode.episodeNumber
        val sourceCode = state.selectedSourceCode ?: ""
        // A retry that won't charge opens the quality sheet directly. A charging retry only
        // records the episode for a confirm step.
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

    private fun ensureDownloadAccess(state: DownloadSelectState): Boolean {
        if (!state.isLoggedIn) {
            updateState { copy(showLoginPrompt = true) }
            return false
        }
        // A null quota counts as not exhausted. Login is checked before quota.
        val quota = state.quota
        if (quota != null && quota.isExhausted) {
            openQuotaSheet(DownloadQuotaSheetReason.Exhausted)
            return false
        }
        return true
    }

    private suspend fun ensureSpaceForSelection(
        state: QualitySheetState,
        quality: VideoQuality,
        statuses: Map<Int, EpisodeDownloadStatus>,
    ): Boolean {
        val episodeBytes = state.episodes.map { estimateEpisodeBytes(it, quality.rank) }
        // A null shortfall means every episode fits.
        val shortfall = findSpaceShortfall(episodeBytes) ?: return true
        val fitCount = shortfall.fitCount
        // A fitCount of zero or less means not even one episode fits.
        val message = if (fitCount <= 0) {
            "\u624b\u673a\u7a7a\u95f4\u4e0d\u591f"
        } else {
            "\u7a7a\u95f4\u53ea\u591f\u7f13\u5b58 $fitCount \u96c6"
        }
        // Submission state is restored before reporting, and false tells the caller to stop.
        restoreSubmissionState(statuses)
        poseEffect(DownloadSelectEffect.ShowMessage(message))
        return false
    }

    internal fun estimateEpisodeBytes(episode: DownloadEpisode, qualityRank: Int): Long =
        DownloadSpaceEstimator.estimateEpisodeBytes(
            episode.fileSize.takeIf { it > 0L },
            qualityRank,
            episode.duration,
        )

    internal fun failedCellStillRetryable(episodeNumber: Int, sourceCode: String): Boolean {
        val value = state.value
        // Every condition must still hold. A source switch or an open sheet since the click makes
        // the cell no longer retryable.
        return !value.isSubmittingDownload &&
            value.selectedSourceCode == sourceCode &&
            value.qualitySheet == null &&
            value.failedRetryConfirmEpisode == null &&
            value.getEpisodeStatus(episodeNumber) == EpisodeDownloadStatus.Failed
    }

    /**
     * Cancellation is rethrown so the catch-all below cannot swallow coroutine cancellation. Any
     * other failure, or no preferred quality, yields rank 0.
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
}
