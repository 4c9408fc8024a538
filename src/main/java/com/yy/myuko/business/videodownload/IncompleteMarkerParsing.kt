/*
 * Reads back the INCOMPLETE marker written by IncompleteDownloadMarker.build, splitting on spaces
 * to pull out the missing duration and the skipped segment indices.
 */
package com.yy.myuko.business.videodownload

import com.yy.myuko.business.videodownload.persistence.VideoPartEntity

/** COMPLETED 但带不完整标记。 */
internal fun VideoPartEntity.isCompletedButIncomplete(): Boolean =
    status == "COMPLETED" && isIncompleteMarker(errorMessage)

internal fun isIncompleteMarker(errorMessage: String?): Boolean {
    val msg = errorMessage ?: return false
    // Leading whitespace is tolerated, so "  INCOMPLETE ..." still counts.
    return msg.trimStart().startsWith("INCOMPLETE")
}

/** 解析 `INCOMPLETE ... missingMs=N` 的 N；非该格式、字段缺失或 N 不为正返回 null。 */
internal fun incompleteMissingMs(errorMessage: String?): Long? {
    if (!isIncompleteMarker(errorMessage)) return null
    // Non-null is guaranteed by the marker check above.
    return errorMessage!!
        .split(' ')
        .firstOrNull { it.startsWith("missingMs=") }
        ?.removePrefix("missingMs=")
        ?.toLongOrNull()
        ?.takeIf { it > 0 }
}

/** 解析 `INCOMPLETE skipped=5,11-13 ...` 的跳过分片序号（区间展开）；非该格式时为空。 */
internal fun incompleteSkippedIndices(errorMessage: String?): List<Int> {
    if (!isIncompleteMarker(errorMessage)) return emptyList()
    val field = errorMessage!!.trim().split(' ').firstOrNull { it.startsWith("skipped=") }?.removePrefix("skipped=")
        ?: return emptyList()
    return field.split(',').filter { it.isNotBlank() }.flatMap { range ->
        val bounds = range.split('-').mapNotNull { it.toIntOrNull() }
        when (bounds.size) {
            1 -> listOf(bounds[0])
            // A reversed range such as 13-11 expands to nothing.
            2 -> (bounds[0]..bounds[1]).toList()
            else -> emptyList()
        }
    }
}
