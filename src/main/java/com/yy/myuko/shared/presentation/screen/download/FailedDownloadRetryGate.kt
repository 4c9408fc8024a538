package com.yy.myuko.shared.presentation.screen.download

import com.yy.myuko.business.videodownload.InvalidDownloadUrlFailure
import com.yy.myuko.business.videodownload.StorageFullFailure

/** 失败分集重试前的闸门：放行，或给出提示不重试。 */
enum class FailedDownloadRetryGate(val tipMessage: String?) {
    PROCEED(null),
    STORAGE_FULL_TIP("存储空间不足，请清理后继续"),
    INVALID_URL_TIP("这条线路暂时下不了，换个线路试试"),
}

/**
 * Storage-full failures are held back only while [stillBlocked] says so (for example the space is
 * still short). Failures that are all invalid URLs get the route tip. Anything else proceeds.
 */
internal suspend fun checkFailedDownloadRetryGate(
    errors: List<String?>,
    stillBlocked: suspend () -> Boolean,
): FailedDownloadRetryGate = when {
    errors.any { StorageFullFailure.isStorageFullMessage(it) } ->
        if (stillBlocked()) FailedDownloadRetryGate.STORAGE_FULL_TIP else FailedDownloadRetryGate.PROCEED
    errors.isNotEmpty() && errors.all { InvalidDownloadUrlFailure.isInvalidUrlMessage(it) } ->
        FailedDownloadRetryGate.INVALID_URL_TIP
    else -> FailedDownloadRetryGate.PROCEED
}

/** 缓存中分集的状态文字：下载中 / 排队中 / 已暂停 / 失败原因。 */
internal fun downloadStatusText(status: String, errorMessage: String?): String = when (status) {
    "DOWNLOADING" -> "下载中"
    "PROBING" -> "解析中"
    "QUEUED", "PENDING", "WAITING_CREDENTIAL" -> "排队中"
    "PAUSED" -> when {
        com.yy.myuko.business.videodownload.DownloadErrorMarkers.isQueuedWhilePaused(errorMessage) -> "排队中"
        com.yy.myuko.business.videodownload.DownloadErrorMarkers.isOfflinePaused(errorMessage) -> "等待网络"
        else -> "已暂停"
    }
    "FAILED" -> downloadFailureText(errorMessage)
    else -> ""
}
