package com.garlenex.player.offline

/**
 * 离线缓存配置。
 *
 * @property maxCacheBytes 离线缓存总上限，超出时按最后播放时间淘汰
 * @property maxConcurrentDownloads 同时下载的视频数
 * @property offlineKeyTtlSeconds 离线密钥有效期
 * @property renewThresholdSeconds 剩余有效期低于此值时续期
 */
data class OfflineCacheConfig(
    val maxCacheBytes: Long = 2L * 1024 * 1024 * 1024,
    val maxConcurrentDownloads: Int = 2,
    val offlineKeyTtlSeconds: Long = 7L * 24 * 3600,
    val renewThresholdSeconds: Long = 24L * 3600,
)
