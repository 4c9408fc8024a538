package com.yy.myuko.shared.data.video.local

/** 详情页磁盘缓存的一条：值与写入时刻。 */
data class VideoDetailPageCacheEntry<T>(
    val value: T,
    val savedAtMs: Long,
)
