/*
 * Assembles one font grid cell by looking up the item's badge through its SKU id, choosing between
 * a purchase sheet and direct apply, and passing tint, selection, price copy and a click handler
 * to FontStoreCell. The handler is null for the current font, sets sheetItem on the purchase path,
 * and otherwise calls onApply.
 */
package com.yy.myuko.shared.presentation.screen.skinstore

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.yy.myuko.shared.domain.benefit.BenefitBadge
import com.yy.myuko.shared.domain.benefit.BenefitSku

/**
 * 字体页单格装配：取徽章、判定购买流程与价格文案，渲染 [FontStoreCell]。
 */
internal class FontStoreGridItemContent(
    private val items: List<FontStoreItem>,
    private val allItems: List<FontStoreItem>,
    private val purchase: BenefitPurchaseUi?,
    private val badges: Map<String, BenefitBadge>,
    private val currentId: String,
    private val onApply: (FontStoreItem) -> Unit,
    private val sheetItem: MutableState<Pair<FontStoreItem, BenefitSku>?>,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        val item = items[index]
        // The tint is keyed by the item's position in allItems rather than in items; indexOf
        // returns -1 if the item is absent.
        val rawIdx = allItems.indexOf(item)
        val badge = item.sku?.let { badges[it.skuId] }
        val builtin = isBuiltinFont(item.option.id)
        // Built-in fonts never go through the purchase flow, and a null purchase also gives a null
        // flow, so a tap applies the font.
        val flow = if (builtin) null else purchase?.buyInsteadOfApply("font.${item.option.id}", badges)
        // 内置、当前使用、改走购买、购买数据未就绪或已拥有时成立
        val isFree = builtin || item.option.id == currentId || flow != null ||
            purchase == null || !purchase.serverDataReady || isOwnedBadge(badge)
        FontStoreCell(
            item.option,
            fontCardTint(rawIdx),
            item.option.id == currentId,
            fontPriceCopy(item.sku, badge, builtin, isFree),
            if (item.option.id == currentId) {
                null
            } else if (flow != null) {
                { sheetItem.value = item to flow }
            } else {
                { onApply(item) }
            },
        )
    }
}
