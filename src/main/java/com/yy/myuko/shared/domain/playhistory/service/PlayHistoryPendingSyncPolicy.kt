/*
 * Reduces a pending-sync queue to one record per video and picks this round's batch. plan groups
 * records by videoId, keeps one representative per group, and collects the rest as superseded. It
 * then sorts the representatives newest first and trims them to the batch size, returning both
 * lists in a PendingSyncPlan.
 */
package com.yy.myuko.shared.domain.playhistory.service

import com.yy.myuko.shared.domain.playhistory.model.PlayHistoryPendingSync
import com.yy.myuko.shared.domain.playhistory.model.PlayHistorySyncOp

/**
 * 待同步队列的折叠、排序与分批策略。
 *
 * 同一视频的多条待同步只保留一条：有删除记录时保留删除记录，否则保留最新的那条；
 * 其余记录标记为 superseded。保留下来的记录排序后按 limit 截取（limit <= 0 时本轮不发送）。
 */
internal object PlayHistoryPendingSyncPolicy {
    fun plan(pending: List<PlayHistoryPendingSync>, limit: Int): PendingSyncPlan {
        val superseded = mutableListOf<PlayHistoryPendingSync>()
        val representatives = pending
            .groupBy { it.videoId }
            .values
            .map { recordsForOneVideo ->
                // 同一 videoId 只保留一条代表记录，其余标成 superseded。
                val representative = recordsForOneVideo.firstOrNull { it.op == PlayHistorySyncOp.DELETE_VIDEO }
                    ?: recordsForOneVideo.maxWith(compareBy<PlayHistoryPendingSync> { it.createdAt }
                        .thenBy { it.lastPlayTime })
                // The check compares object identity, not equality, so a duplicate with equal
                // values still counts as superseded. For example, three records for one video
                // yield one representative and two superseded.
                superseded += recordsForOneVideo.filter { it !== representative }
                representative
            }
        val toSend = if (limit <= 0) {
            emptyList()
        } else {
            representatives
                .sortedWith(compareByDescending<PlayHistoryPendingSync> { it.createdAt }
                    .thenByDescending { it.lastPlayTime })
                .take(limit)
        }
        return PendingSyncPlan(toSend, superseded)
    }
}
