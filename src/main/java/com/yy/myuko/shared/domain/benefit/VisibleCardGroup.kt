package com.yy.myuko.shared.domain.benefit

/** 有 SKU 才亮出的看板卡组。 */
data class VisibleCardGroup(
    val group: ShopNode,
    val skus: List<BenefitSku>,
)
