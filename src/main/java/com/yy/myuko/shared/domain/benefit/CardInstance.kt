package com.yy.myuko.shared.domain.benefit

/** 卡片实例（用户拥有的某张时长卡）。 */
data class CardInstance(
    val id: String,
    val skuId: String,
    val status: CardInstanceStatus,
    /** 购买时间（毫秒），null 表示未知。 */
    val purchasedAtMs: Long?,
    val activatedAtMs: Long?,
    val expireAtMs: Long?,
    val durationSec: Long?,
    val activateBeforeMs: Long?,
    val name: String?,
    val coverUrl: String?,
)
