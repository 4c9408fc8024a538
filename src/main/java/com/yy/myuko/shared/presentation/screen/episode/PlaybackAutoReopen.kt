/*
 * Groups what a reopen of a remote playable needs: quality options and selected index, a deadline
 * in epoch milliseconds, an optional checkpoint and a server-playlist flag.
 */
package com.yy.myuko.shared.presentation.screen.episode

import com.yy.myuko.feature.videoplayer.player.Playable
import com.yy.myuko.shared.presentation.screen.episode.model.QualityOptionUiModel

data class PlaybackAutoReopen(
    val playable: Playable.Remote,
    val qualityOptions: List<QualityOptionUiModel>,
    val selectedQualityIndex: Int,
    val deadlineEpochMs: Long,
    val sourceRecoveryCheckpointMs: Long?,
    val allowServerPlaylist: Boolean,
)
