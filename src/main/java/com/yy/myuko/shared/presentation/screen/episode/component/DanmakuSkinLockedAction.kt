package com.yy.myuko.shared.presentation.screen.episode.component

import com.yy.myuko.shared.domain.benefit.BenefitSku

/**
 * 点击上锁皮肤后的处理动作（未解锁弹幕皮肤的点击分流结果）。
 */
sealed interface DanmakuSkinLockedAction {
    /**
     * The host passes this sku to RequestBuy, and its skuId is the key in the pending map.
     */
    data class Buy(val sku: BenefitSku) : DanmakuSkinLockedAction
    /**
     * 免费会员专属未解锁时，引导升级到允许的会员等级。
     * Takes a list of level ids, the same type as DanmakuSkinOption.memberLevelIds.
     */
    data class OpenMemberGuide(val levelIds: List<String>) : DanmakuSkinLockedAction
    data object OpenSkinStore : DanmakuSkinLockedAction
    /**
     * Chosen while the purchase UI is busy, so a tap during an active purchase does nothing.
     */
    data object Ignore : DanmakuSkinLockedAction
}
