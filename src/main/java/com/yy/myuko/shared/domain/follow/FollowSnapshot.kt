/*
 * Data types for follow-update detection: the stored baseline, one update with its dedupe key, the
 * result of one comparison, and a per-owner store for the baseline. A key joins the target id and
 * the episode count; for example, video abc at 12 episodes gives abc#12.
 */
package com.yy.myuko.shared.domain.follow

import kotlinx.serialization.Serializable

/**
 * 追更基线：各追更视频（targetId）的已知集数、已提醒过的更新键（最新的 200 个）与记录时刻。
 */
@Serializable
data class FollowSnapshot(
    val episodes: Map<String, Int>,
    val notified: List<String>,
    val timestamp: Long,
)

/** 一条追更更新：视频更新到了 [currentEpisodes] 集。 */
data class FollowUpdate(
    val targetId: String,
    val videoName: String,
    val currentEpisodes: Int,
) {
    /** 去重键：同一视频的同一集数只提醒一次。 */
    val key: String get() = "$targetId#$currentEpisodes"
}

/** 一次比对的结果：待提醒的更新与新的基线。 */
data class FollowDiff(
    val updates: List<FollowUpdate>,
    val snapshot: FollowSnapshot,
)

/** 按账号保存的追更基线。 */
interface FollowSnapshotStore {
    fun read(owner: String): FollowSnapshot?

    fun write(owner: String, snapshot: FollowSnapshot)
}
