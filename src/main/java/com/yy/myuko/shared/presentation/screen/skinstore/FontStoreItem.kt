package com.yy.myuko.shared.presentation.screen.skinstore

import com.yy.myuko.business.skins.font.AppFontOption
import com.yy.myuko.shared.domain.benefit.BenefitSku

/** One font of the font store: the font and its SKU, null when the store sells none for it. */
data class FontStoreItem(
    val option: AppFontOption,
    val sku: BenefitSku?,
)
