/*
 * Tracks one episode's submitted download with its player and quality, keeping the status it had
 * before; submissionId and orderReceiptApplied start unset.
 */
package com.yy.myuko.shared.presentation.screen.download

import androidx.compose.runtime.Stable
import com.yy.myuko.shared.domain.download.model.EpisodeDownloadStatus

@Stable
data class PendingDownloadState(
    val episodeNum: Int,
    val playerCode: String,
    val qualityCode: String,
    val previousStatus: EpisodeDownloadStatus,
    val submissionId: String? = null,
    val orderReceiptApplied: Boolean = false,
)
