package com.yy.myuko.shared.domain.cache

/** 「清除缓存」：统计与清空可清除的内容缓存。实现在 data 层。 */
interface ContentCacheManager {
    /** 各缓存当前占用的总字节数。 */
    suspend fun calculateSizeBytes(): Long

    /** 清空全部可清除缓存；有播放在用时跳过视频缓存。 */
    suspend fun clearAll(): CacheClearResult
}
