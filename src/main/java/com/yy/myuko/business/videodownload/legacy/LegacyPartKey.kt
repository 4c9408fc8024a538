package com.yy.myuko.business.videodownload.legacy

/**
 * 按 (vid, sourceType, partName) 归并时使用的 key。
 */
internal data class LegacyPartKey(
    val vid: Long,
    val sourceType: String,
    val partName: String
)
