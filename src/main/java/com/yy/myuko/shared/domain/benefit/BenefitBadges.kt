/*
 * Turns a SKU plus ownership state into one store badge; the gate alone decides ownership, and the
 * snapshot only adds detail for an owned item.
 */
package com.yy.myuko.shared.domain.benefit

/**
 * 商品徽标：已拥有（次数型显示剩余、限时型显示到期）优先；其次按价格：无价为非卖品，0 为免费，否则金币价。
 */
object BenefitBadges {
    fun of(sku: BenefitSku, gate: BenefitGate, mine: MyBenefitsSnapshot?): BenefitBadge {
        if (gate.hasBenefit(sku.benefitKey)) {
            val item = mine?.mine?.items?.get(sku.benefitKey)
            // remain is checked before expireAtMs, so an item carrying both shows its count; a
            // missing snapshot or item entry falls through to Owned.
            item?.remain?.let { return BenefitBadge.Remain(it) }
            item?.expireAtMs?.let { return BenefitBadge.ExpireAt(it) }
            return BenefitBadge.Owned
        }
        val price = sku.coinPrice ?: return BenefitBadge.NotForSale
        // A negative price also gives Free: 0 gives Free, and 120 gives Coin(120).
        return if (price <= 0L) BenefitBadge.Free else BenefitBadge.Coin(price)
    }
}
