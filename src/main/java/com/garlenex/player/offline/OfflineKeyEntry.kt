package com.garlenex.player.offline

/**
 * 一个视频的离线密钥。[grantedAt]/[expiresAt] 为 epoch 毫秒，[offlineGrantId] 用于续期。
 */
internal data class OfflineKeyEntry(
    val videoId: String,
    val keyBytes: ByteArray,
    val grantedAt: Long,
    val expiresAt: Long,
    val offlineGrantId: String,
    val definition: String,
)
