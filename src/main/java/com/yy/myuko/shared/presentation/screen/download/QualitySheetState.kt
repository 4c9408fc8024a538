/*
 * Describes the quality sheet for a list of episodes sharing one player and submission mode. It
 * starts loading with no options, selection or error, and copies of the state can then fill in
 * qualities, an errorMessage or selectedQualityCode.
 */
package com.yy.myuko.shared.presentation.screen.download

import androidx.compose.runtime.Stable
import com.yy.myuko.shared.domain.download.model.DownloadEpisode
import com.yy.myuko.shared.domain.download.model.DownloadQualityOption

@Stable
data class QualitySheetState(
    val episodes: List<DownloadEpisode>,
    val submissionMode: DownloadSubmissionMode,
    val playerCode: String,
    val playerName: String,
    val isLoading: Boolean = true,
    val errorMessage: String? = null,
    val qualities: List<DownloadQualityOption> = emptyList(),
    val selectedQualityCode: String? = null,
)
