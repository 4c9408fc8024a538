package com.yy.myuko.business.videodownload

import com.yy.myuko.business.videodownload.persistence.VideoPartEntity

/** COMPLETED 但带不完整标记。 */
internal fun VideoPartEntity.isCompletedButIncomplete(): Boolean =
    status == "COMPLETED" && isIncompleteMarker(errorMessage)

internal fun isIncompleteMarker(errorMessage: String?): Boolean {
    val msg = errorMessage ?: return false
    // Leading whitespace is allowed here, unlike the plain prefix checks in DownloadErrorMarkers.
    return msg.trimStart().startsWith("INCOMPLETE")
}

/** 解析 `INCOMPLETE ... missingMs=N` 的 N；非该格式、字段缺失或 N 不为正返回 null。 */
internal fun incompleteMissingMs(errorMessage: String?): Long? {
    if (!isIncompleteMarker(errorMessage)) return null
    // This is non-null because isIncompleteMarker returned true.
    return errorMessage!!
        .split(' ')
        .firstOrNull { it.startsWith("missingMs=") }
        ?.removePrefix("missingMs=")
        ?.toLongOrNull()
        ?.takeIf { it > 0 }
}
