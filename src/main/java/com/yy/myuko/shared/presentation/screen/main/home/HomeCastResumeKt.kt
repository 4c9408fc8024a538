package com.yy.myuko.shared.presentation.screen.main.home

import com.yy.myuko.shared.domain.cast.CastResumeRecord
import com.yy.myuko.shared.domain.playhistory.model.ContinueWatchingItem

/**
 * 续播卡的主标题。投屏端名为空或空白时回退为"继续观看"。
 */
fun continueWatchingCardLabel(projectedDeviceName: String?): String =
    if (projectedDeviceName.isNullOrBlank()) "继续观看" else "继续投到$projectedDeviceName"

/** 续播卡副标题：用《》包住影片名。 */
fun continueWatchingCardVideoTitle(videoTitle: String): String = "《$videoTitle》"

/**
 * 把投屏续播记录转为续播卡片模型；若 [localCover] 是同一影片则复用其封面，否则封面为空串。
 * 其余字段均取自投屏记录。
 */
fun CastResumeRecord.toContinueWatchingItem(localCover: ContinueWatchingItem?): ContinueWatchingItem =
    ContinueWatchingItem(
        videoId = videoId,
        videoTitle = videoTitle,
        coverUrl = localCover?.takeIf { it.videoId == videoId }?.coverUrl ?: "",
        playerCode = playerCode,
        episodeNum = episodeNum,
        episodeName = episodeName,
        positionMs = positionMillis,
        durationMs = durationMillis,
    )
