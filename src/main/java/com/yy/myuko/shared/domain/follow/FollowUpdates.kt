/*
 * Compares online favorites with a previous follow snapshot to find targets whose episode count
 * rose, then builds the snapshot for the next comparison. Duplicate items for one target count as
 * their highest episode number, and blank target ids are ignored.
 */
package com.yy.myuko.shared.domain.follow

import com.yy.myuko.shared.domain.favorite.model.FavoriteItem

fun diffFollowUpdates(
    snapshot: FollowSnapshot?,
    items: List<FavoriteItem>,
    timestamp: Long,
): FollowDiff {
    val online = items.filter { it.isOnline && it.targetId.isNotBlank() }
    val currentEpisodes = LinkedHashMap<String, Int>()
    online.forEach { item ->
        val previous = currentEpisodes[item.targetId] ?: 0
        currentEpisodes[item.targetId] = maxOf(previous, item.currentEpisodes)
    }

    // Without a prior snapshot only counts are recorded, so a first run never reports updates.
    val updates = if (snapshot == null) {
        emptyList()
    } else {
        val notified = snapshot.notified.toHashSet()
        online
            .distinctBy { it.targetId }
            .mapNotNull { item ->
                val previous = snapshot.episodes[item.targetId] ?: return@mapNotNull null
                val current = currentEpisodes.getValue(item.targetId)
                // From 10 to 12 is reported; from 10 to 61 is a jump over 50 and is skipped.
                if (current <= previous || current - previous > 50) return@mapNotNull null
                FollowUpdate(item.targetId, item.videoName, current)
                    .takeUnless { it.key in notified }
            }
    }

    // Reported keys are appended to the notified list, which keeps only the newest 200.
    return FollowDiff(
        updates,
        FollowSnapshot(
            currentEpisodes,
            (snapshot?.notified ?: emptyList())
                .plus(updates.map { it.key })
                .takeLast(200),
            timestamp,
        ),
    )
}
