package com.yy.myuko.shared.data.playhistory.mapper

import com.yy.myuko.shared.data.playhistory.local.PlayHistoryRecordWithMeta
import com.yy.myuko.shared.data.playhistory.model.PlayHistoryInfo
import com.yy.myuko.shared.domain.playhistory.model.PlayHistory

/** 本机一行（含媒体库里的标题、封面）→ 领域记录。 */
fun PlayHistoryRecordWithMeta.toDomain(): PlayHistory = PlayHistory(
    viewerKey = record.viewerKey,
    videoId = record.videoId.toString(),
    videoTitle = videoTitle.orEmpty(),
    videoName = videoTitle.orEmpty(),
    coverUrl = coverUrl.orEmpty(),
    videoStatus = videoStatus,
    updateSchedule = updateSchedule.orEmpty(),
    customText = customText.orEmpty(),
    isFinished = isFinished == true,
    totalEpisodes = totalEpisodes ?: 0,
    currentEpisodes = currentEpisodes ?: 0,
    playerCode = record.playerCode,
    episodeNum = record.episodeNum,
    episodeName = record.episodeName,
    playPositionMs = record.playPositionMs,
    durationMs = record.durationMs,
    createdAt = record.createdAt,
    updatedAt = record.updatedAt,
)

/** 云端一条 → 领域记录；云端以 lastPlayTime 为准。 */
fun PlayHistoryInfo.toDomain(viewerKey: String): PlayHistory = PlayHistory(
    viewerKey = viewerKey,
    videoId = videoId,
    videoTitle = videoTitle,
    videoName = videoTitle,
    coverUrl = coverUrl,
    isFinished = playStatus == 2,
    playerCode = videoSource,
    episodeNum = episodeNum,
    episodeName = episodeName,
    playPositionMs = playProgress,
    durationMs = totalDuration,
    createdAt = lastPlayTime,
    updatedAt = lastPlayTime,
)
