/*
 * Renders a filterable three-column grid of danmaku skin SKUs in a lazy list, with a banner,
 * sticky filter pills, an optional VIP float bar and an exchange sheet for the tapped SKU. The
 * pills come from danmakuFilterPills, and the chosen pill narrows the list through
 * danmakuFilterSkus. Each row carries a key with a per-filter prefix, so danmakuVisibleRows can
 * turn the list layout back into row indices. danmakuActivePreviewSkuId then picks one effect card
 * to animate, preferring the last tapped card, and a six-second idle timer stops playback once
 * nothing changes. Purchases go through the BenefitPurchaseUi actions, and storeDanmakuEffectSlot
 * supplies a live effect preview with a name tag.
 */
package com.yy.myuko.shared.presentation.screen.skinstore

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListLayoutInfo
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.core.ui.foundation.widgets.toast.LocalToaster
import com.yy.myuko.shared.domain.benefit.BenefitBadge
import com.yy.myuko.shared.domain.benefit.BenefitSku
import com.yy.myuko.shared.domain.danmaku.model.DanmakuSkin
import com.yy.myuko.shared.presentation.screen.episode.danmaku.skin.DanmakuSkinEquip
import com.yy.myuko.shared.presentation.screen.episode.danmaku.skin.DanmakuSkinStoreLookup
import com.yy.myuko.shared.presentation.screen.episode.danmaku.skin.danmakuSkinForBenefitKey
import com.yy.myuko.shared.presentation.widget.SingleText
import kotlinx.coroutines.delay

/** 按 skus 实际用到的交集动态出现 */
private val DANMAKU_TAG_FILTERS = listOf("简约", "可爱", "治愈", "炫彩")

/**
 * Page-local state covers the saved filter id, the SKU whose sheet is open, the pinned preview
 * card, a tap counter and an idle flag; when ui is null, no card opens the sheet and the sheet is
 * never shown.
 */
@Composable
fun DanmakuSkinsPage(
    skus: List<BenefitSku>,
    badges: Map<String, BenefitBadge>,
    /** 购买流程 state + actions。null = 卡片不可购买，也不弹兑换详情 */
    ui: BenefitPurchaseUi?,
    /** 特效 SKU 预览 slot；null → 静态封面 */
    effectSlot: (
        @Composable BoxScope.(sku: BenefitSku, skin: DanmakuSkin?) -> Unit
    )? = null,
    vipEnabled: Boolean = false,
    /** VIP 浮条点击；null → 不显示浮条 */
    onVipBarClick: (() -> Unit)? = null,
) {
    // Both this map and fallbackSkins are passed to danmakuSkinForBenefitKey for every grid card
    // and for the sheet.
    val skinsByKey by DanmakuSkinStoreLookup.byKey.collectAsState()
    val toaster = LocalToaster.current
    val equippedKey by DanmakuSkinEquip.equippedKey.collectAsState()
    // Has no remember key, so it is computed once and kept for as long as this composable stays in
    // composition.
    val fallbackSkins = remember { DanmakuSkinStoreLookup.mockByKey() }
    val pills = remember(skus) { danmakuFilterPills(skus) }
    // Saveable, so the chosen pill survives recreation; the id may later be absent from pills,
    // which the next line handles.
    var selectedFilter by rememberSaveable { mutableStateOf("all") }
    // 选中的筛选项不在当前胶囊里时回落到「全部」
    val filterId = if (pills.any { it.first == selectedFilter }) selectedFilter else "all"
    // Recomputed only when skus or the effective filter id changes, not on every recomposition.
    val filteredSkus = remember(skus, filterId) { danmakuFilterSkus(skus, filterId) }
    val listState = rememberLazyListState()

    var selectedSku by remember { mutableStateOf<BenefitSku?>(null) }
    // Keyed on whether onVipBarClick is null rather than on the lambda itself, so a new lambda
    // instance each recomposition does not recompute the text.
    val bannerText = remember(skus, vipEnabled, onVipBarClick != null) {
        if (onVipBarClick != null) storeFigVipFloatBarText(StoreFigTabIcon.Danmaku, skus, vipEnabled) else null
    }
    val showVipBar = bannerText != null
    val selected = selectedSku
    // 已拥有 → 详情弹窗自关
    val selectedOwned = selected != null && !danmakuCardShowsBuy(badges[selected.skuId])

    // Keyed on selectedOwned, so when the badges change and the open SKU stops showing a buy
    // state, clearing selectedSku closes the sheet.
    LaunchedEffect(selectedOwned) {
        if (selectedOwned) selectedSku = null
    }

    // 每行 3 列，末行不足时用空占位补齐
    val rows = remember(filteredSkus) { filteredSkus.chunked(3) }

    // 最近点过的卡，优先作为预览
    var pinnedSkuId by remember { mutableStateOf<String?>(null) }
    // The filter id is part of every row key, e.g. filter "effect" row 2 gives "dm_row_effect_2",
    // so rows from different filters never share keys.
    val prefix = danmakuRowKeyPrefix(filterId)
    // Remembered per listState and prefix; derivedStateOf recomputes the visible rows whenever
    // layoutInfo changes during scrolling.
    val visible by remember(listState, prefix) {
        derivedStateOf { danmakuVisibleRows(listState.layoutInfo, prefix) }
    }
    // Passing sheetOpen as selectedSku != null makes this return null while the sheet is up, so no
    // grid card plays behind it.
    val activePreviewSkuId = danmakuActivePreviewSkuId(rows, visible, pinnedSkuId, selectedSku != null)
    // 每次点卡片 +1，用于重启空闲计时
    var grantedCount by remember { mutableIntStateOf(0) }
    // 空闲态：静止 6s 后预览停播
    var previewIdle by remember { mutableStateOf(false) }
    val scrolling = listState.isScrollInProgress
    // 任一变化重置计时；滑动中不计时
    LaunchedEffect(activePreviewSkuId, selectedSku?.skuId, grantedCount, scrolling) {
        // Any change to a key restarts this effect and cancels the pending delay, so the flag is
        // cleared first.
        previewIdle = false
        // While scrolling the preview stays active; when the scroll ends, scrolling turns false,
        // which restarts the effect and starts a fresh six-second wait.
        if (scrolling) return@LaunchedEffect
        delay(6000L)
        previewIdle = true
    }

    // The Box lets the VIP float bar overlay the bottom of the list instead of taking space in it.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(StoreFigTokens.pageGradient()),
    ) {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            state = listState,
        ) {
            item(key = "banner") { storeFigBannerOf(StoreFigTabIcon.Danmaku).let { StoreFigBanner(it.title, it.subtitle, it.art) } }
            storeFigPanelTop()
            if (pills.isNotEmpty()) {
                // The "pills" key is looked up by danmakuVisibleRows, which treats the area this
                // sticky header covers as not visible.
                stickyHeader(key = "pills") {
                    Box(modifier = storeFigPanelBody(Modifier)) {
                        StoreFigPills(pills, filterId, onSelect = { selectedFilter = it })
                    }
                }
            }
            // When the filter matches nothing, rows is also empty, so only this placeholder shows
            // between the pills and the bottom spacer.
            if (filteredSkus.isEmpty()) item(key = "empty") { StoreFigEmpty() }
            rows.forEachIndexed { rowIdx, row ->
                item(key = prefix + rowIdx) {
                    // Only the first row gets the medium top padding; later rows use gridRowGap as
                    // spacing between rows.
                    Row(
                        modifier = storeFigPanelBody(Modifier).padding(
                            start = MyukoTheme.paddings.huge,
                            top = if (rowIdx == 0) MyukoTheme.paddings.medium else StoreFigTokens.gridRowGap,
                            end = MyukoTheme.paddings.huge,
                        ),
                        horizontalArrangement = Arrangement.spacedBy(StoreFigTokens.gridColumnGap),
                        verticalAlignment = Alignment.Top,
                    ) {
                        row.forEach { sku ->
                            val badge = badges[sku.skuId]
                            val skin = danmakuSkinForBenefitKey(sku.benefitKey, skinsByKey, fallbackSkins)
                            // 内置免费特效不进购买流程
                            val isBuiltin = isStoreBuiltinEffectSku(sku)
                            // A card opens the purchase flow only if it is not built-in, ui
                            // exists, its badge shows a buy state and benefitBuyButtonLabel yields
                            // a label.
                            val clickable = !isBuiltin && ui != null && danmakuCardShowsBuy(badge) &&
                                benefitBuyButtonLabel(sku, badge, ui.buyOn) != null
                            // The live effect slot is used only for effect SKUs; other SKUs fall
                            // back to the static preview below.
                            val slot = if (effectSlot != null && sku.isDanmakuEffect()) effectSlot else null
                            val card = if (isBuiltin) {
                                StoreBuiltinFxCardCopy
                            } else {
                                danmakuGridCardCopy(
                                    sku,
                                    badge,
                                    sku.benefitKey == equippedKey,
                                    ui != null && ui.buyOn,
                                )
                            }
                            // Busy reflects only this SKU's processing state, while the ui.busy
                            // check below blocks taps on every card.
                            val busy = ui != null && ui.isProcessing(sku.skuId)
                            // Built-in cards only pin the preview, restart the idle timer and show
                            // a toast. Buyable cards also open the sheet, but only while ui.busy
                            // is false. Otherwise onClick is null.
                            val onClick: (() -> Unit)? = when {
                                isBuiltin -> {
                                    {
                                        pinnedSkuId = sku.skuId
                                        grantedCount += 1
                                        toaster.show("免费特效，发弹幕时在「弹幕特效」里直接选用")
                                    }
                                }
                                ui != null && clickable && !ui.busy -> {
                                    {
                                        // 点购买 = 预览该卡 + 开兑换详情
                                        pinnedSkuId = sku.skuId
                                        grantedCount += 1
                                        selectedSku = sku
                                    }
                                }
                                else -> null
                            }
                            DanmakuSkinGridCard(
                                sku = sku,
                                footer = card,
                                modifier = Modifier.weight(1f),
                                busy = busy,
                                onClick = onClick,
                                skin = skin,
                            ) {
                                // Only the card matching activePreviewSkuId plays, and only until
                                // the idle timer fires.
                                if (slot != null) {
                                    CompositionLocalProvider(
                                        LocalDanmakuEffectPreviewPlaying provides
                                            (sku.skuId == activePreviewSkuId && !previewIdle),
                                    ) {
                                        slot(this, sku, skin)
                                    }
                                } else {
                                    DanmakuSkinStaticPreview(skin, sku.coverUrl, Modifier, true)
                                }
                            }
                        }
                        // Weighted empty boxes keep the last row's cards the same width, e.g. 7
                        // SKUs chunk into 3, 3 and 1, so the last row adds 2 boxes.
                        repeat(3 - row.size) { Box(Modifier.weight(1f)) }
                    }
                }
            }
            // 底部留白：有 VIP 浮条时为浮条让位
            item(key = "bottom") {
                // A 1dp-wide spacer whose height reserves room for the float bar when it shows,
                // and a huge padding otherwise.
                Box(
                    modifier = storeFigPanelBody(Modifier).size(
                        1.dp,
                        if (showVipBar) storeFigVipFloatBarReserve else MyukoTheme.paddings.huge,
                    ),
                )
            }
        }
        // The bar is drawn over the list only when banner text was computed, which also requires a
        // click handler.
        if (bannerText != null && onVipBarClick != null) {
            StoreFigVipFloatBar(
                text = bannerText,
                onClick = onVipBarClick,
                modifier = Modifier.align(Alignment.BottomCenter),
            )
        }
    }

    // 兑换详情 sheet
    val sheetSku = selectedSku
    // The sheet needs both a selected SKU and ui; dismissing it clears selectedSku, which also
    // lets the grid previews play again.
    if (sheetSku != null && ui != null) {
        val skin = danmakuSkinForBenefitKey(sheetSku.benefitKey, skinsByKey, fallbackSkins)
        val slot = if (effectSlot != null && sheetSku.isDanmakuEffect()) effectSlot else null
        DanmakuExchangeSheet(
            sheetSku,
            ui.state.coinBalance,
            ui.isProcessing(sheetSku.skuId),
            vipEnabled,
            {
                // One tap in the sheet sends RequestBuy and then Confirm, in that order, with no
                // separate confirmation step.
                ui.onAction(BenefitPurchaseAction.RequestBuy(sheetSku))
                ui.onAction(BenefitPurchaseAction.Confirm)
            },
            onVipBarClick,
            { ui.onEarnCoins?.invoke() },
            onDismiss = { selectedSku = null },
        ) {
            if (slot != null) {
                // The sheet preview plays until the idle timer fires; it does not depend on
                // activePreviewSkuId, which is null while the sheet is open.
                CompositionLocalProvider(LocalDanmakuEffectPreviewPlaying provides !previewIdle) {
                    slot(this, sheetSku, skin)
                }
            } else {
                DanmakuSkinStaticPreview(skin, sheetSku.coverUrl, Modifier, true)
            }
        }
    }
}

/**
 * 选出当前应播放的特效 SKU：弹窗开着时不播；先看完整可见行，再看部分可见行，
 * 优先 [preferredSkuId]，否则取第一个特效卡。
 */
fun danmakuActivePreviewSkuId(
    rows: List<List<BenefitSku>>,
    visible: DanmakuVisibleRows,
    preferredSkuId: String?,
    sheetOpen: Boolean,
): String? {
    // An open sheet suppresses every grid preview.
    if (sheetOpen) return null
    // Row indices outside rows are skipped, so stale visible indices cannot throw.
    fun effectsIn(indices: List<Int>): List<String> =
        indices.flatMap { rows.getOrNull(it) ?: emptyList() }
            .filter { it.isDanmakuEffect() }
            .map { it.skuId }
    // Fully visible rows win over partially visible ones. With effects A and B fully visible and a
    // preferred C only in a partial row, the result is A, because the fully visible list is
    // non-empty.
    for (ids in listOf(effectsIn(visible.fully), effectsIn(visible.partial))) {
        if (ids.isNotEmpty()) {
            return if (preferredSkuId != null && preferredSkuId in ids) preferredSkuId else ids.first()
        }
    }
    // Null when no visible row holds an effect SKU, so no card plays.
    return null
}

/** 筛选胶囊；不足两项时不显示 */
fun danmakuFilterPills(skus: List<BenefitSku>): List<Pair<String, String>> {
    // The pill order is fixed: all, recommend, effect, then the tag pills in DANMAKU_TAG_FILTERS
    // order, each added only if some SKU qualifies.
    val pills = buildList {
        add("all" to "全部")
        if (skus.any { it.recommended }) add("recommend" to "推荐")
        if (skus.any { it.isDanmakuEffect() }) add("effect" to "特效")
        DANMAKU_TAG_FILTERS
            .filter { tag -> skus.any { tag in it.tags } }
            .forEach { add(it to it) }
    }
    // If only "all" qualifies, the result is empty, so the pills are hidden and the page keeps the
    // "all" filter.
    return if (pills.size < 2) emptyList() else pills
}

/**
 * Unknown ids fall back to the full list, as "all" does.
 */
fun danmakuFilterSkus(skus: List<BenefitSku>, filterId: String): List<BenefitSku> = when (filterId) {
    "all" -> skus
    "recommend" -> skus.filter { it.recommended }
    "effect" -> skus.filter { it.isDanmakuEffect() }
    else -> if (filterId in DANMAKU_TAG_FILTERS) skus.filter { filterId in it.tags } else skus
}

private fun danmakuRowKeyPrefix(filterId: String): String = "dm_row_${filterId}_"

/** 按行 key 统计可见行号；吸顶的 pills 遮住的部分不算可见 */
private fun danmakuVisibleRows(
    layout: LazyListLayoutInfo,
    prefix: String,
): DanmakuVisibleRows {
    val items = layout.visibleItemsInfo
    val pillsItem = items.firstOrNull { it.key == "pills" }
    // The visible top is the lower of the viewport start and the pills' bottom edge, e.g. pills at
    // offset 0 with size 48 give a top of 48.
    val top = maxOf(
        layout.viewportStartOffset,
        if (pillsItem != null) pillsItem.offset + pillsItem.size else layout.viewportStartOffset,
    )
    val bottom = layout.viewportEndOffset
    val fully = ArrayList<Int>()
    val partial = ArrayList<Int>()
    for (item in items) {
        val key = item.key as? String
        // Only rows of the current filter count; banner, pills, empty and bottom items are
        // skipped.
        if (key == null || !key.startsWith(prefix)) continue
        // A suffix that is not a number is skipped rather than failing.
        val rowIdx = key.removePrefix(prefix).toIntOrNull() ?: continue
        val end = item.offset + item.size
        // Continuing the example, a row at offset 30 with size 200 ends at 230, past the top of
        // 48, so it is partial; it starts above 48, so it is not fully visible.
        if (end > top && item.offset < bottom) {
            partial.add(rowIdx)
            if (item.offset >= top && end <= bottom) fully.add(rowIdx)
        }
    }
    return DanmakuVisibleRows(fully, partial)
}

/** 商店页的特效预览 slot：Canvas 特效 + 右下角名称角标 */
@Composable
fun storeDanmakuEffectSlot(): @Composable BoxScope.(BenefitSku, DanmakuSkin?) -> Unit {
    // Collected here so the returned lambda reads the latest skin map each time it recomposes.
    val skinsByKey by DanmakuSkinStoreLookup.byKey.collectAsState()
    return { sku, _ ->
        val effect = storeDanmakuEffectOf(sku, skinsByKey.values)
        DanmakuEffectLivePreview(
            effect,
            Modifier.fillMaxSize().padding(horizontal = 6.dp, vertical = 11.dp),
        )
        // The name tag is drawn in the bottom-right corner only when the effect has a display
        // name.
        val name = danmakuEffectDisplayName(effect)
        if (name != null) {
            SingleText(
                name,
                Modifier
                    .align(Alignment.BottomEnd)
                    .padding(end = MyukoTheme.paddings.small, bottom = MyukoTheme.paddings.small)
                    .clip(MyukoTheme.shapes.small)
                    .background(Color.White.copy(alpha = 0.16f))
                    .padding(horizontal = MyukoTheme.paddings.extraSmall, vertical = 1.dp),
                color = Color.White.copy(alpha = 0.72f),
                style = MyukoTheme.typography.labelSmall,
            )
        }
    }
}
