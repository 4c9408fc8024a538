package com.yy.myuko.business.videodownload.persistence

import androidx.room.Embedded
import androidx.room.Relation

/** A task with all its parts, as [VideoDownloadDao.observeAllTasks] reads them. */
data class VideoTaskWithParts(
    @Embedded
    val task: VideoTaskEntity,
    @Relation(parentColumn = "vid", entityColumn = "vid")
    val parts: List<VideoPartEntity>,
)
