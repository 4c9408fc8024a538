package com.yy.myuko.business.hotplug.event

import com.yy.myuko.business.hotplug.error.ErrorCode

/**
 * 热更新文件下载事件
 */
sealed interface DownloadEvent {
    /** 下载开始 */
    object Started : DownloadEvent

    /** 下载进度 */
    data class Progress(
        val progress: Float,
        val downloadedBytes: Long,
        val totalBytes: Long,
        val speedBytesPerSecond: Long
    ) : DownloadEvent

    /** 下载成功 */
    data class Success(val filePath: String) : DownloadEvent

    /** 下载失败 */
    data class Failure(val errorCode: ErrorCode, val message: String) : DownloadEvent

}
