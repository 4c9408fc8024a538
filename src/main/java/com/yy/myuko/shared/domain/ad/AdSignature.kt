package com.yy.myuko.shared.domain.ad

/** 服务端签发的广告签名 ticket */
data class AdSignature(
    val signature: String,
    val expiresInSeconds: Long,
    val quotaExhausted: Boolean,
    val remainingToday: Int,
    val shouldShow: Boolean = true,
    val denyReason: String = "",
    val slotCode: String = "",
    val appSdkId: String = "",
    val placementId: String = "",
    val slotUpdatedAt: Long = 0L
)
