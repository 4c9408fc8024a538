package com.yy.myuko.shared.presentation.screen.episode.component

import com.yy.myuko.shared.domain.benefit.BenefitSku

/**
 * 点击上锁皮肤后的处理动作。
 */
sealed interface DanmakuSkinLockedAction {
    data class Buy(val sku: BenefitSku) : DanmakuSkinLockedAction
    /**
     * Takes a list of level ids, the same type as DanmakuSkinOption.memberLevelIds.
     */
    data class OpenMemberGuide(val levelIds: List<String>) : DanmakuSkinLockedAction
    data object OpenSkinStore : DanmakuSkinLockedAction
    data object Ignore : DanmakuSkinLockedAction
}
