/*
 * Picks the playback state for a tapped history entry by comparing it with the device's record for
 * the same video.
 */
package com.yy.myuko.shared.domain.playhistory.usecase

import com.yy.myuko.shared.domain.playhistory.PlayHistoryRepository
import com.yy.myuko.shared.domain.playhistory.model.PlayHistory

/**
 * 点开一条历史时要播的记录：本机有同一视频更近的播放时用本机的集与进度，否则用这一条。
 */
class ResolveHistoryEntryUseCase(private val repository: PlayHistoryRepository) {
    suspend operator fun invoke(history: PlayHistory): PlayHistory {
        // A failed or empty local lookup keeps the tapped entry as it is.
        val local = repository.getHistoryByVideo(history.videoId).getOrNull() ?: return history
        // Ties go to the tapped entry. A local record only 1 ms newer replaces the episode,
        // position, duration and time fields, and the entry's other fields stay.
        if (local.updatedAt <= history.updatedAt) return history
        return history.copy(
            playerCode = local.playerCode,
            episodeNum = local.episodeNum,
            episodeName = local.episodeName,
            playPositionMs = local.playPositionMs,
            durationMs = local.durationMs,
            updatedAt = local.updatedAt,
        )
    }
}
