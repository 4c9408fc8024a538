/*
 * Combines local and cloud play history into one list. merge first aligns synced local records to
 * cloud timestamps and, on incremental fetches, drops stale local records against the watermark.
 * It then keeps one record per uniqueKey and fills in a missing poster. advanceCloudWatermark
 * works on its own and keeps the earliest cloud updatedAt seen across pages.
 */
package com.yy.myuko.shared.domain.playhistory.service

import com.yy.myuko.shared.domain.playhistory.model.PlayHistory
import com.yy.myuko.shared.domain.playhistory.model.uniqueKey
import kotlin.math.min

/**
 * 本地记录与云端拉取结果的合并策略。
 *
 * - 同一条目取 updatedAt 大的那条（相同时取先出现的）；
 * - 胜出条目缺海报时从同组其它条目借海报；
 * - 非全量拉取且有云端水位时，丢弃 updatedAt 早于水位的本地条目；
 * - 已同步的本地条目先按云端同一播放快照对齐 updatedAt，再参与合并。
 */
internal object PlayHistoryTimelineMergePolicy {
    /**
     * 合并本地与云端两组记录。[fullFetch] 为 true 或 [cloudUpdatedAtWatermark] 为空时保留全部本地记录。
     * 结果按时间倒序排列。
     */
    fun merge(
        localHistories: List<PlayHistory>,
        cloudHistories: List<PlayHistory>,
        cloudUpdatedAtWatermark: Long?,
        fullFetch: Boolean,
    ): List<PlayHistory> {
        // Alignment runs before the watermark filter, so a synced local record that matches a
        // cloud snapshot is filtered by the cloud updatedAt rather than its own.
        val aligned = alignSyncedLocalToCloudTime(localHistories, cloudHistories)
        // 增量拉取时丢弃早于云端水位的本地条目。
        val localPool = if (fullFetch || cloudUpdatedAtWatermark == null) {
            aligned
        } else {
            aligned.filter { it.updatedAt >= cloudUpdatedAtWatermark }
        }
        return (localPool + cloudHistories)
            .groupBy { uniqueKey(it) }
            .map { (_, sameKey) ->
                // 在同组中选出更新的为基底；基底缺海报时借同组内有海报的。
                val newer = sameKey.reduce { a, b -> if (a.updatedAt >= b.updatedAt) a else b }
                borrowPosterFrom(newer, sameKey)
            }
            .sortedWith(compareByDescending<PlayHistory> { it.lastPlayTime }.thenByDescending { it.updatedAt })
    }

    /**
     * 基底海报为空时，借同组内第一条有海报的条目的海报。
     */
    private fun borrowPosterFrom(base: PlayHistory, sameKey: List<PlayHistory>): PlayHistory {
        if (base.posterUrl.isNotBlank()) return base
        // If no record in the group has a poster, base is returned unchanged.
        val posterUrl = sameKey.firstOrNull { it.posterUrl.isNotBlank() }?.posterUrl ?: return base
        return base.copy(posterUrl = posterUrl)
    }

    /**
     * 用云端时间对齐已同步的本地条目 updatedAt。
     *
     * 匹配条件：本地条目 pendingCloudSync=false，且 (playerCode, episodeNum, playPositionMs)
     * 与同 key 的云端条目一致 → 视为同一次播放快照，采用该云端条目的 updatedAt。
     */
    fun alignSyncedLocalToCloudTime(
        localHistories: List<PlayHistory>,
        cloudHistories: List<PlayHistory>,
    ): List<PlayHistory> {
        if (localHistories.isEmpty() || cloudHistories.isEmpty()) return localHistories
        val cloudByKey = cloudHistories.groupBy { uniqueKey(it) }
        return localHistories.map { local ->
            if (local.pendingCloudSync) return@map local
            val matchedCloud = cloudByKey[uniqueKey(local)]
                ?.firstOrNull {
                    it.playerCode == local.playerCode &&
                        it.episodeNum == local.episodeNum &&
                        it.playPositionMs == local.playPositionMs
                } ?: return@map local
            // When the timestamps already match, no copy is made and the same instance is
            // returned.
            if (matchedCloud.updatedAt == local.updatedAt) return@map local
            local.copy(updatedAt = matchedCloud.updatedAt)
        }
    }

    /**
     * 把本轮云端记录的最小 updatedAt 折进游标（取更早者）。
     * 本轮没有云端记录时沿用原游标。
     */
    fun advanceCloudWatermark(currentWatermark: Long?, rawCloudPage: List<PlayHistory>): Long? {
        // For example, a watermark of 500 and a page with updatedAt values 700 and 600 give
        // min(500, 600) = 500. A null watermark gives 600, and an empty page keeps 500.
        val pageMin = rawCloudPage.minOfOrNull { it.updatedAt } ?: return currentWatermark
        return if (currentWatermark == null) pageMin else min(currentWatermark, pageMin)
    }
}
