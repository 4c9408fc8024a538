package com.yy.myuko.shared.domain.benefit

/**
 * 权益商品。
 *
 * @property coinPrice 金币价；null 为无金币价
 * @property priceMonthlyCoin 月度金币价
 * @property validityType 有效期类型（如 "forever" / "days"）
 * @property memberIncludedLevelIds 已含此权益的会员等级
 * @property groupId 权益卡所属分组（仅 [BenefitCategory.CARDS]）
 */
data class BenefitSku(
    val skuId: String,
    val benefitKey: String,
    val category: BenefitCategory?,
    val displayName: String,
    val sortOrder: Int = 0,
    val previewSource: String = "",
    val priceMonthlyCoin: Long = 0L,
    val coinPrice: Long? = null,
    val validityType: String? = null,
    val validityDays: Double? = null,
    val memberIncludedLevelIds: List<String> = emptyList(),
    val coverUrl: String = "",
    val groupId: String? = null,
    val order: Int = 0,
    /** How the benefit is granted (bought outright, time-limited ...); null when the server gives none. */
    val grantType: String? = null,
    /** Amount granted per use (minutes, times, cards ...); null when the server gives none. */
    val grantValue: Long? = null,
    /** Unit of [grantValue] as the server names it (minute, times, card ...). */
    val unit: String? = null,
    /** Style tags the store filters by (简约, 可爱 ...). */
    val tags: Set<String> = emptySet(),
    /** Whether the store lists it under 推荐. */
    val recommended: Boolean = false,
) {
    /** 预览来源为 "effect" 的弹幕皮肤是动效皮肤。 */
    fun isDanmakuEffect(): Boolean = category == BenefitCategory.DANMAKU_SKIN && previewSource == "effect"
}
