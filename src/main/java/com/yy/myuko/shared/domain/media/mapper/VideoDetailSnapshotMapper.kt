/*
 * Converts a VideoDetailWithPlayers into media-layer snapshots: one detail snapshot under a
 * caller-supplied id, and an ordered list of play sources.
 */
package com.yy.myuko.shared.domain.media.mapper

import com.yy.myuko.shared.domain.media.model.PlaySourceSnapshot
import com.yy.myuko.shared.domain.media.model.VideoDetailSnapshot
import com.yy.myuko.shared.domain.video.model.VideoDetailWithPlayers

/**
 * Blank cover URLs become null, so an empty string and a missing cover look the same;
 * coverLocalPath keeps its null default.
 */
fun VideoDetailWithPlayers.toMediaDetailSnapshot(videoId: Long): VideoDetailSnapshot = VideoDetailSnapshot(
    videoId = videoId,
    title = title,
    subTitle = subTitle,
    coverUrl = coverUrl.takeIf { it.isNotBlank() },
    description = description,
    score = score,
    totalEpisodes = totalEpisodes,
    currentEpisodes = currentEpisodes,
    isFinished = isFinished,
    categoryName = categoryName,
    year = year,
    updateSchedule = updateSchedule,
    customText = customText,
    defaultAspectRatio = defaultAspectRatio,
    videoStatus = videoStatus
)

fun VideoDetailWithPlayers.toPlaySourceSnapshots(): List<PlaySourceSnapshot> {
    // sortOrder is the list index, so players [a, b] give orders 0 and 1; no players gives an
    // empty list.
    return players.mapIndexed { index, player ->
        PlaySourceSnapshot(
            playerCode = player.code,
            playerName = player.name,
            sortOrder = index
        )
    }
}
