/*
 * Immutable per-episode row data for the download screen: VIP, source availability, ijkUnsupported
 * flag and an optional rejection reason.
 */
package com.yy.myuko.shared.presentation.screen.download

import androidx.compose.runtime.Stable

import com.yy.myuko.shared.domain.download.model.BatchEpisodeReason

@Stable
data class DownloadEpisodeUiItem(
    val episodeNumber: Int,
    val name: String,
    val isVip: Boolean,
    val sourceAvailable: Boolean,
    val rejectionReason: BatchEpisodeReason?,
    val ijkUnsupported: Boolean,
)
