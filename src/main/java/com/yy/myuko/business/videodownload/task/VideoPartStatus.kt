package com.yy.myuko.business.videodownload.task

/** The states a part goes through; [com.yy.myuko.business.videodownload.persistence.VideoPartEntity.status] stores the name. */
enum class VideoPartStatus {
    PENDING,
    QUEUED,
    PROBING,
    DOWNLOADING,
    WAITING_CREDENTIAL,
    PAUSED,
    FAILED,
    COMPLETED,
}
