/*
 * Lists the button actions a mine tab card can dispatch. Each case carries only what its handler
 * needs, and None means the card has no action.
 */
package com.yy.myuko.shared.presentation.screen.skinstore

import com.yy.myuko.shared.domain.benefit.BenefitSku
import com.yy.myuko.shared.domain.benefit.CardInstance

/** 我的 tab 卡片的动作按钮分派。 */
interface MineFigAction {
    data object None : MineFigAction
    data class ApplySkin(val skinId: String) : MineFigAction
    data class ApplyFont(val fontId: String) : MineFigAction
    data class EquipDanmaku(val benefitKey: String) : MineFigAction
    data object UnequipDanmaku : MineFigAction
    /** 激活卡片（附带其 SKU，可为空）。 */
    data class ActivateCard(val card: CardInstance, val sku: BenefitSku?) : MineFigAction
}
