package com.yy.myuko.shared.domain.welfare.model

/**
 * VIP 等级档位。
 *
 * @property levelId 等级 ID。
 * @property levelCode 等级数字码。
 * @property name 等级名称。
 * @property expireTime 等级到期时间。
 * @property isCurrent 是否为当前等级。
 */
data class VipTier(
    val levelId: String,
    val levelCode: Int,
    val name: String,
    val expireTime: String,
    val isCurrent: Boolean,
)
