package com.yy.myuko.shared.domain.ad

/**
 * 广告初始化参数。
 *
 * 字段含义：
 * - placementId: 广告位 ID。
 * - slotCode: 广告位 code。
 * - signature / nonce / userId: 签发凭证。
 * - deviceId: 设备 ID。
 * - credentialExpiresAtEpochMs: 凭证 UTC epoch ms 过期时间。
 */
data class AdConfig(
    val placementId: String,
    val slotCode: String,
    val signature: String,
    val nonce: String,
    val userId: String,
    val deviceId: String,
    val credentialExpiresAtEpochMs: Long,
)
