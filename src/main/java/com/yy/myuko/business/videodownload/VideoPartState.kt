package com.yy.myuko.business.videodownload

/** 分集 UI 状态。 */
data class VideoPartState(
    val id: Long,
    val status: String,
    val progress: Float,
    val downloadedBytes: Long,
    val totalBytes: Long,
    val hlsSegmentIndex: Int,
    val hlsSegmentCount: Int,
    val errorMessage: String?
)
