package com.yy.myuko.shared.presentation.screen.skinstore

import com.yy.myuko.shared.domain.benefit.BenefitPendingKind

/**
 * 购买/应用流程产出的一次性效果。
 */
sealed interface BenefitPurchaseEffect {
    /** 通用文案提示。 */
    data class ShowMessage(val message: String) : BenefitPurchaseEffect

    /** 「确认中」提示。 */
    data class Confirming(val message: String) : BenefitPurchaseEffect

    /**
     * 购买 / 兑换成功：目标类型与 id、提示文案，以及可选的扣费 [coinCost] 与余额 [coinBalance]。
     */
    data class Succeeded(
        val kind: BenefitPendingKind,
        val targetId: String,
        val message: String,
        val coinCost: Long?,
        val coinBalance: Long?,
    ) : BenefitPurchaseEffect {
        /** The bought SKU's id, for a purchase; a card id for a card use. */
        val skuId: String get() = targetId
    }

    /** 余额不足：可选的价格 [price] 与当前余额 [balance]。 */
    data class CoinShort(
        val price: Long?,
        val balance: Long?,
    ) : BenefitPurchaseEffect

    /**
     * 兑换失败：带标题、文案与重试按钮文案，[target] 为失败的目标。
     */
    data class BuyFailed(
        val target: BenefitPurchaseTarget,
        val title: String,
        val message: String,
        val retryText: String,
    ) : BenefitPurchaseEffect
}
