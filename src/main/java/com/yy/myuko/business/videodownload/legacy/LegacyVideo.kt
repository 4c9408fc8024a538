package com.yy.myuko.business.videodownload.legacy

/**
 * 解析后的 legacy 视频级聚合。
 */
data class LegacyVideo(
    val vid: Long,
    val videoName: String,
    val coverLocalPath: String?,  // 本地封面路径, 可能没有
    val parts: List<LegacyPart>
)
