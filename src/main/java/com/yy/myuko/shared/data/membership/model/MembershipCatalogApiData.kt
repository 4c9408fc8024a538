package com.yy.myuko.shared.data.membership.model

import kotlinx.serialization.Serializable

/**
 * 会员目录 API 模型。
 */
@Serializable
data class MembershipCatalogApiData(
    val configVersion: Long = 0L,
    val vipSystemEnabled: Boolean = false,
    val levels: List<MembershipLevelApiData> = emptyList()
)
