package com.yy.myuko.business.videodownload.legacy

/**
 * 解析后的 legacy 单个分片记录。
 *
 * @property sourceType 来源类型。
 * @property partName   分片名。
 * @property kind       存储形态。
 * @property dir        分片目录的绝对路径。
 * @property hlsSegmentCount HLS 分段数; 非 HLS = 0。
 * @property sizeBytes  占用的 bytes。
 */
data class LegacyPart(
    val sourceType: String,
    val partName: String,
    val kind: LegacyKind,
    val dir: String,
    val hlsSegmentCount: Int,
    val sizeBytes: Long
)
