package com.yy.myuko.core.io

/**
 * 某个缓存档位下各类磁盘缓存的预算。
 */
data class CacheTierLimits(
    val tier: CacheTier,
    val playbackCacheBytes: Long,
    val p2pDiskAllowed: Boolean,
    val p2pCapBytes: Long,
    val skinsDiskBytes: Long,
    val prefetchEnabled: Boolean,
)
