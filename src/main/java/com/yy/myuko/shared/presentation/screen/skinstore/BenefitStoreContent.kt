/*
 * Renders the benefit store screen: a nav bar above a body chosen by state.benefitBody, with top
 * tabs built from the visible shop tree, a page for each tab, a stale-refresh bar pinned under the
 * nav bar, and a host for the SKU detail sheet. storeFigTabs turns the shop's top nodes into tab
 * entries, and storeFigSelectedTab resolves the current selection from the ids in state. Tab taps
 * go out as SkinStoreAction values through onAction, so the selection lives in the caller's state
 * rather than here. The cards page keeps its own pill filter and reports a tapped SKU to
 * BenefitStoreBody, which holds it as the sheet target and clears it on dismiss. Pure helpers at
 * the end map badges to text, tabs to banner copy, and Remain badges to owned counts.
 */
package com.yy.myuko.shared.presentation.screen.skinstore

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.sp

import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.shared.Res
import com.yy.myuko.shared.mall_banner_cards
import com.yy.myuko.shared.mall_banner_danmaku
import com.yy.myuko.shared.mall_font_banner_aa
import com.yy.myuko.shared.domain.benefit.BenefitBadge
import com.yy.myuko.shared.domain.benefit.BenefitCategory
import com.yy.myuko.shared.domain.benefit.BenefitLoadState
import com.yy.myuko.shared.domain.benefit.BenefitSku
import com.yy.myuko.shared.domain.benefit.VisibleCardGroup
import com.yy.myuko.shared.domain.benefit.VisibleShop
import com.yy.myuko.shared.presentation.res.icon.AppIcons
import com.yy.myuko.shared.presentation.res.icon.EmptyPlaceholder2
import com.yy.myuko.shared.presentation.res.icon.EmptyPlaceholder2Dark
import com.yy.myuko.shared.presentation.widget.EmptyPlaceholder
import com.yy.myuko.shared.presentation.widget.NavBar
import com.yy.myuko.shared.presentation.widget.OutLineTextButton
import com.yy.myuko.shared.presentation.widget.StaleContentBar
import com.yy.myuko.shared.presentation.widget.rememberBigFontMaxLines
import com.yy.myuko.shared.presentation.widget.rememberStaleBarGate
import com.yy.myuko.shared.presentation.widget.smallButtonContentPadding

import kotlin.time.Instant
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

private val BADGE_MIN_FONT_SIZE = 10.sp

/** 仅展示「我的道具」页：顶栏 + MinePage。 */
@Composable
fun BenefitMineOnlyBody(
    state: SkinStoreState,
    isVip: Boolean,
    onAction: (SkinStoreAction) -> Unit,
    onBack: () -> Unit,
    purchaseUi: BenefitPurchaseUi? = null,
    onOpenMembership: () -> Unit = {},
) {
    // This screen has no other tab to fall back to, so MinePage gets a null onBlankTap;
    // onOpenMembership is passed positionally as its last argument.
    Column(Modifier.fillMaxSize().background(MyukoTheme.colorScheme.bgColorPage)) {
        NavBar(title = "我的道具", onBack = onBack)
        MinePage(
            mineEntries = state.mineEntries,
            currentSkinId = state.currentSkinId,
            isVip = isVip,
            onAction = onAction,
            purchaseUi = purchaseUi,
            onBlankTap = null,
            onOpenMembership,
        )
    }
}

/**
 * skeleton is shown both while loading and when the body is Content but shop is still null, and
 * fonts fills the Font tab. showExchange turns on the VIP bar of the danmaku page, and onExchange
 * serves both that bar and the sheet's open-VIP action, becoming a no-op for the sheet when null.
 */
@Composable
fun BenefitStoreBody(
    state: SkinStoreState,
    isVip: Boolean,
    onAction: (SkinStoreAction) -> Unit,
    onBack: () -> Unit,
    skeleton: @Composable () -> Unit,
    recommend: @Composable () -> Unit,
    appSkins: @Composable () -> Unit,
    fonts: @Composable () -> Unit,
    purchaseUi: BenefitPurchaseUi? = null,
    showExchange: Boolean = false,
    onExchange: (() -> Unit)? = null,
    onOpenMembership: () -> Unit = {},
) {
    val load = state.catalogLoad
    val shop = state.shop
    // Keyed on shop, so the tab list is rebuilt only when a new shop value arrives; the selected
    // ids do not affect it.
    val fig = remember(shop) { storeFigTabs(shop) }
    // 首个非「我的」tab：「我的」页点空白时退回该 tab。
    val mineEntry = fig.firstOrNull { it.tab.icon != StoreFigTabIcon.Mine }
    // 「权益详情」弹窗目标，由 BenefitExchangeHost 承载。
    var bottomSheetSku by remember { mutableStateOf<BenefitSku?>(null) }
    // 顶栏高度：失败条据此下移到顶栏下沿。
    var topBarHeightPx by remember { mutableIntStateOf(0) }
    // 关闭弹窗时清空目标。
    val dismissSku: () -> Unit = { bottomSheetSku = null }
    // The outer Box lets the stale bar overlay the column instead of pushing the content down.
    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize().background(StoreFigTokens.pageGradient())) {
            // The measured pixel height feeds the stale bar's offset; it stays 0 until the first
            // layout, so the bar starts at the top edge.
            Box(Modifier.fillMaxWidth().onSizeChanged { topBarHeightPx = it.height }) {
                NavBar(title = "权益商城", onBack = onBack)
            }
            when (state.benefitBody) {
                BenefitStoreBodyKind.Loading -> skeleton()

                BenefitStoreBodyKind.Failed ->
                    StoreStatusBlock(
                        dark = isVip,
                        text = "商城加载失败，请检查网络后重试",
                        buttonText = "重试",
                        onButtonClick = { onAction(SkinStoreAction.RetryCatalog) },
                    )

                BenefitStoreBodyKind.Empty ->
                    StoreStatusBlock(
                        dark = isVip,
                        text = "权益即将上线，敬请期待",
                    )

                // shop 尚未就绪时仍显示骨架占位。
                BenefitStoreBodyKind.Content -> {
                    val shopVo = shop
                    when {
                        // Content with no shop yet still shows the skeleton; a shop with no cards,
                        // cosmetic or mine top gives an empty fig, and the plain MinePage is shown
                        // without tabs.
                        shopVo == null -> skeleton()
                        fig.isEmpty() ->
                            MinePage(
                                mineEntries = state.mineEntries,
                                currentSkinId = state.currentSkinId,
                                isVip = isVip,
                                onAction = onAction,
                                purchaseUi = purchaseUi,
                                onBlankTap = null,
                                onOpenMembership,
                            )
                        else -> {
                            // With selectedTopId "cosmetic" and subId "danmaku_skin", the exact
                            // match finds the danmaku entry; with subId null, neither cosmetic
                            // entry matches exactly, so the top-only fallback picks the font
                            // entry, which comes first.
                            val selected = storeFigSelectedTab(fig, state.selectedTopId, state.selectedSubId)
                            // A tapped id is looked up in fig and its SelectCategory action is
                            // dispatched; an id not in fig does nothing.
                            StoreFigTopTabs(
                                tabs = fig.map { it.tab },
                                selectedTabId = selected.tab.id,
                                onSelectTab = { id -> fig.firstOrNull { it.tab.id == id }?.let { onAction(it.action) } },
                            )
                            when (selected.tab.icon) {
                                StoreFigTabIcon.Cards -> {
                                    // Only the Cards tab gets a banner in this branch; Font and
                                    // Danmaku render straight into their slot and page.
                                    val banner = storeFigBannerOf(StoreFigTabIcon.Cards)
                                    StoreFigBanner(banner.title, banner.subtitle, banner.art)
                                    // weight(1f) gives the panel the height left below the tabs
                                    // and banner, so the LazyColumn inside is bounded.
                                    StoreFigPanel(Modifier.weight(1f)) {
                                        CardsPage(
                                            groups = shopVo.cardGroups,
                                            badges = state.badges,
                                            onSelect = { sku -> bottomSheetSku = sku },
                                        )
                                    }
                                }
                                StoreFigTabIcon.Font -> Box(Modifier.fillMaxWidth().weight(1f)) { fonts() }
                                StoreFigTabIcon.Danmaku -> Box(Modifier.fillMaxWidth().weight(1f)) {
                                    // A missing DANMAKU_SKIN entry yields an empty list, and the
                                    // builtin skins are merged in; the merge is remembered per
                                    // list value.
                                    val danmakuSkus = state.cosmeticSkus[BenefitCategory.DANMAKU_SKIN].orEmpty()
                                    val skins = remember(danmakuSkus) {
                                        storeDanmakuSkusWithBuiltins(danmakuSkus)
                                    }
                                    DanmakuSkinsPage(
                                        skus = skins,
                                        badges = state.badges,
                                        ui = purchaseUi,
                                        effectSlot = storeDanmakuEffectSlot(),
                                        vipEnabled = showExchange,
                                        onVipBarClick = onExchange,
                                    )
                                }
                                StoreFigTabIcon.Mine -> {
                                    // 「我的」页点空白退回首个非「我的」tab。
                                    Box(Modifier.fillMaxWidth().weight(1f)) {
                                        // A blank tap dispatches the action of the first non-Mine
                                        // entry; when fig holds only the Mine tab, mineEntry is
                                        // null and blank taps do nothing.
                                        MinePage(
                                            mineEntries = state.mineEntries,
                                            currentSkinId = state.currentSkinId,
                                            isVip = isVip,
                                            onAction = onAction,
                                            purchaseUi = purchaseUi,
                                            onBlankTap = mineEntry?.let { entry -> { onAction(entry.action) } },
                                            onOpenMembership,
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // 失败条：已有内容且刷新失败时展示，贴在顶栏下沿。
        val staleAppeared = rememberStaleBarGate()
        // Visibility comes from benefitStoreStale(shop, load); loading is true only when content
        // already exists and a reload is running, so the bar shows progress over stale content
        // rather than over the skeleton.
        StaleContentBar(
            visible = benefitStoreStale(shop, load),
            onRetry = { onAction(SkinStoreAction.RetryCatalog) },
            modifier = Modifier.offset { IntOffset(0, topBarHeightPx) },
            staleAppeared = staleAppeared,
            // 已有可见内容时的刷新中状态。
            loading = shop != null && load == BenefitLoadState.Loading,
        )
    }
    // Composed after the Box, at the root of this composable; a null sku means no sheet target,
    // and a null onExchange becomes an empty lambda.
    BenefitExchangeHost(
        sku = bottomSheetSku,
        badges = state.badges,
        ui = purchaseUi,
        onOpenVip = onExchange ?: {},
        onCloseSheet = dismissSku,
    )
}

/**
 * sel is saved across recreation with rememberSaveable and starts at "all", the id of the leading
 * pill that shows every group.
 */
@Composable
private fun CardsPage(
    groups: List<VisibleCardGroup>,
    badges: Map<String, BenefitBadge>,
    onSelect: (BenefitSku) -> Unit,
) {
    // 二级分组 pills；仅一个分组或无分组时省略 pills 行。
    var sel by rememberSaveable { mutableStateOf("all") }
    val pills = remember(groups) {
        listOf("all" to "全部") + groups.map { it.group.id to it.group.name }
    }
    // SKUs are flattened in group order: with "all" selected and groups of 3 and 2 SKUs, visible
    // has 5 items, which chunked(2) later splits into rows of 2, 2 and 1.
    val visible = remember(groups, sel) { groups.filter { sel == "all" || it.group.id == sel }.flatMap { it.skus } }
    // 各 SKU 的已拥有数量。
    val countBySku = cardGridOwnedCounts(visible, badges)
    val gridState = rememberLazyListState()
    LazyColumn(Modifier.fillMaxSize(), state = gridState, contentPadding = PaddingValues(bottom = MyukoTheme.paddings.huge)) {
        if (groups.size > 1) {
            // The sticky header keeps the pills pinned while the grid scrolls, and the
            // panel-colored background stops rows from showing through.
            stickyHeader("pills") {
                StoreFigPills(
                    tabs = pills,
                    selectedId = sel,
                    onSelect = { sel = it },
                    modifier = Modifier
                        .background(StoreFigTokens.panelColor())
                        .padding(vertical = MyukoTheme.paddings.small),
                )
            }
        }
        // 卡片网格：每行两列。
        visible.chunked(2).forEachIndexed { rowIndex, pair ->
            item(key = "row_${sel}_$rowIndex") {
                // The row takes a shared name line count, so both cells in a row lay out their
                // names with the same number of lines.
                val row: @Composable (Int) -> Unit = { commonLines ->
                    Row(
                        Modifier
                            .fillMaxWidth()
                            // 两列卡片等高。
                            .height(IntrinsicSize.Min)
                            .padding(
                                start = MyukoTheme.paddings.huge,
                                end = MyukoTheme.paddings.huge,
                                top = if (rowIndex == 0) MyukoTheme.paddings.medium else StoreFigTokens.gridRowGap,
                            ),
                        horizontalArrangement = Arrangement.spacedBy(StoreFigTokens.gridColumnGap),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // In the 5-SKU example, the last pair has one SKU, so the spacer below
                        // keeps that card at half width instead of letting it stretch across the
                        // row.
                        pair.forEach { sku ->
                            BenefitCardGridCell(
                                sku = sku,
                                ownedRights = countBySku[sku.skuId],
                                badge = badges[sku.skuId],
                                onOpen = { onSelect(sku) },
                                modifier = Modifier.weight(1f).testTag("benefit_card_cell_${sku.skuId}"),
                                nameLines = commonLines,
                            )
                        }
                        if (pair.size == 1) {  // 奇数补空位保持两列
                            Box(Modifier.weight(1f))
                        }
                    }
                }
                // 大字号时按列宽测量同行名称行数，两张卡取统一行数。
                val bigFont = rememberBigFontMaxLines() > 1
                // The shared line count is measured only when the big-font setting allows more
                // than one line; otherwise every row uses one line.
                if (bigFont) {
                    BoxWithConstraints(Modifier.fillMaxWidth()) {
                        val gap = StoreFigTokens.gridColumnGap
                        // Column width is the full width minus the two side paddings and the gap,
                        // halved: with maxWidth 360.dp, huge 16.dp and gap 8.dp, it is (360 - 32 -
                        // 8) / 2 = 160.dp.
                        val colWidth = (maxWidth - MyukoTheme.paddings.huge * 2f - gap) / 2f
                        // A blank or whitespace-only name is measured as "权益卡", so an empty name
                        // still takes up a line.
                        val names = pair.map { it.displayName.trim().ifEmpty { "权益卡" } }
                        val commonLines = rememberBenefitRowNameLines(names, colWidth)
                        row(commonLines)
                    }
                } else {
                    // At normal font size every row is fixed at one name line, and no measuring is
                    // done.
                    row(1)
                }
            }
        }
    }
}

/**
 * Fills the space it is given and centers the placeholder, with the bottom padding lifting the
 * center upward; in the store body dark follows isVip, and the retry button appears only when
 * buttonText is non-null.
 */
@Composable
private fun StoreStatusBlock(
    dark: Boolean,
    text: String,
    buttonText: String? = null,
    onButtonClick: () -> Unit = {},
) {
    Column(
        Modifier.fillMaxSize().testTag("store_status_block")
            .padding(bottom = MyukoTheme.paddings.massive),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        EmptyPlaceholder(if (dark) AppIcons.EmptyPlaceholder2Dark else AppIcons.EmptyPlaceholder2, text = text)
        if (buttonText != null) {
            OutLineTextButton(
                modifier = Modifier.padding(top = MyukoTheme.paddings.large),
                text = buttonText,
                shape = MyukoTheme.shapes.small,
                contentPadding = smallButtonContentPadding,
                textStyle = MyukoTheme.typography.bodySmall,
                onClick = onButtonClick,
            )
        }
    }
}

/** 权益徽章文案（已拥有/剩余 N 张/到期日/会员免费/免费/N 金币/暂不可购）。纯函数。 */
internal fun badgeText(badge: BenefitBadge): String = when (badge) {
    BenefitBadge.Owned -> "已拥有"
    is BenefitBadge.Remain -> "剩余 ${badge.count} 张"
    is BenefitBadge.ExpireAt -> expireText(badge.expireAtMs)
    BenefitBadge.MemberFree -> "会员免费"
    BenefitBadge.Free -> "免费"
    is BenefitBadge.Coin -> "${badge.price} 金币"
    BenefitBadge.NotForSale -> "暂不可购"
}

/**
 * Converts epoch millis to a date in the device's current time zone and drops the time of day, so
 * one instant can read as different days in different zones; March 5 renders as "3 月 5 日到期".
 */
private fun expireText(epochMillis: Long): String {
    val date = Instant.fromEpochMilliseconds(epochMillis).toLocalDateTime(TimeZone.currentSystemDefault()).date
    return "${date.monthNumber} 月 ${date.dayOfMonth} 日到期"
}

/** 各 tab 的横幅文案与配图。 */
internal fun storeFigBannerOf(icon: StoreFigTabIcon): StoreFigBannerCopy = when (icon) {
    StoreFigTabIcon.Cards -> StoreFigBannerCopy("权益卡上新", "多种权益等你解锁", Res.drawable.mall_banner_cards)
    StoreFigTabIcon.Font -> StoreFigBannerCopy("精选字体上新", "可爱文艺 / 手写 / 书法", Res.drawable.mall_font_banner_aa)
    // 「我的」没有横幅。
    StoreFigTabIcon.Mine -> StoreFigBannerCopy("", "", null)
    StoreFigTabIcon.Danmaku -> StoreFigBannerCopy("弹幕新皮肤", "让每一条弹幕都更有个性", Res.drawable.mall_banner_danmaku)
}

/** 先按顶层+二级精确匹配，再按顶层匹配，否则取首个 tab。 */
internal fun storeFigSelectedTab(
    tabs: List<StoreFigTabEntry>,
    topId: String?,
    subId: String?,
): StoreFigTabEntry =
    tabs.firstOrNull { it.action.topId == topId && (it.action.subId == null || it.action.subId == subId) }
        ?: tabs.firstOrNull { it.action.topId == topId }
        ?: tabs.first()

/**
 * Tabs always come out in the order cards, font, danmaku, mine, whatever the order of tops; a null
 * shop or empty tops yields an empty list.
 */
internal fun storeFigTabs(shop: VisibleShop?): List<StoreFigTabEntry> {
    val tops = shop?.tops.orEmpty()
    return buildList {
        // The cards tab depends only on a top with id "cards"; its children are not checked.
        if (tops.any { it.id == "cards" }) {
            add(StoreFigTabEntry(StoreFigTab("cards", "权益卡", StoreFigTabIcon.Cards), SkinStoreAction.SelectCategory("cards")))
        }
        val cosmetic = tops.firstOrNull { it.id == "cosmetic" }?.children.orEmpty()
        // 存在 cards 或 cosmetic 顶层节点时，字体/弹幕 tab 即使缺少对应子节点也展示。
        val hasBenefitTree = tops.any { it.id == "cards" || it.id == "cosmetic" }
        // The child checks can be true only when a cosmetic top exists, and that already makes
        // hasBenefitTree true, so in effect the font and danmaku tabs appear exactly when a cards
        // or cosmetic top is present; tops of only [mine] give just the Mine tab.
        if (cosmetic.any { it.id == "font" } || hasBenefitTree) {
            add(StoreFigTabEntry(StoreFigTab("font", "字体", StoreFigTabIcon.Font), SkinStoreAction.SelectCategory("cosmetic", "font")))
        }
        if (cosmetic.any { it.id == "danmaku_skin" } || hasBenefitTree) {
            add(StoreFigTabEntry(StoreFigTab("danmaku", "弹幕", StoreFigTabIcon.Danmaku), SkinStoreAction.SelectCategory("cosmetic", "danmaku_skin")))
        }
        val mine = tops.firstOrNull { it.id == "mine" }
        if (mine != null) {
            // A blank mine name falls back to "我的", and its action carries no subId, so the
            // selection matches on topId alone.
            add(StoreFigTabEntry(StoreFigTab("mine", mine.name.ifBlank { "我的" }, StoreFigTabIcon.Mine), SkinStoreAction.SelectCategory("mine")))
        }
    }
}

/** 各 SKU 的已拥有数量：徽章为「剩余 N 张」的 SKU 记 N，其余不记。 */
internal fun cardGridOwnedCounts(
    skus: List<BenefitSku>,
    badges: Map<String, BenefitBadge>,
): Map<String, Long> = skus.mapNotNull { sku ->
    (badges[sku.skuId] as? BenefitBadge.Remain)?.let { sku.skuId to it.count.toLong() }
}.toMap()
