/*
 * Pairs a map of episode download statuses with the pending downloads still outstanding, both
 * keyed by Int.
 */
package com.yy.myuko.shared.presentation.screen.download

import com.yy.myuko.shared.domain.download.model.EpisodeDownloadStatus

internal data class DownloadStatusReconciliation(
    val statuses: Map<Int, EpisodeDownloadStatus>,
    val remainingPendingDownloads: Map<Int, PendingDownloadState>,
)
