package com.yy.myuko.shared.data.benefit.local

import kotlinx.serialization.Serializable

/**
 * 我的权益快照的序列化形。[items] 为 null 表示只记过金币余额（[coinBalance]）。
 * [serverTimeMs] 是服务器时刻，[savedAtMs] 是写入时的本机墙钟。
 */
@Serializable
data class BenefitMineSnap(
    val serverTimeMs: Long = 0L,
    val savedAtMs: Long = 0L,
    val items: List<MyBenefitSnap>? = null,
    val skus: List<BenefitSkuSnap> = emptyList(),
    val tops: List<ShopNodeSnap>? = null,
    val coinBalance: Long? = null,
)
