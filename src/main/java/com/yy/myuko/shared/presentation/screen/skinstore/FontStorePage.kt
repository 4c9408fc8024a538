/*
 * Renders the font tab of the skin store and decides, per tap, whether a font is applied at once
 * or first offered for exchange. FontStorePage gets the FontsManager from Koin and collects the
 * current font id and the available fonts. It pairs each font with the SKU found under "font."
 * plus its id and passes the list to FontStoreContent. FontStoreContent keeps two pieces of state,
 * the chosen category pill and the item whose exchange sheet is open. It derives the pills and the
 * visible cells with the pure helpers at the bottom of the file. Those helpers also build the
 * price line, the accessibility text and the validity wording for each cell and for
 * FontExchangeSheet.
 */
package com.yy.myuko.shared.presentation.screen.skinstore

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.yy.myuko.business.skins.font.AppFontOption
import com.yy.myuko.business.skins.font.FontsManager
import com.yy.myuko.business.skins.font.builtinFontOptions
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.shared.Res
import com.yy.myuko.shared.domain.benefit.BenefitBadge
import com.yy.myuko.shared.domain.benefit.BenefitSku
import com.yy.myuko.shared.mall_sheet_header_art
import com.yy.myuko.shared.presentation.theme.rememberAppFontFamily
import com.yy.myuko.shared.presentation.widget.SingleText

import java.util.Locale

import org.koin.mp.KoinPlatform

/** Display order of the font store categories. */
private val FontStoreCategoryOrder = listOf("基础", "可爱", "书法", "手写", "文艺")

/**
 * Ids of the built-in fonts, kept as a set so that isBuiltinFont is a membership check; any id in
 * it is priced as free no matter what its SKU says.
 */
private val BuiltinFontIds = builtinFontOptions.map { it.id }.toSet()

/** Background colors cycled over the font cards. */
private val FontCardTints = listOf(
    Color(0xFFEAF1FE),
    Color(0xFFEEF2FD),
    Color(0xFFE9F4EC),
    Color(0xFFF0EEE8),
    Color(0xFFFBEEE6),
    Color(0xFFFBF1DC)
)

/**
 * The preview ink is a fixed color, not a theme color, because the pastel card tints are also
 * fixed and do not change in dark mode.
 */
private val FontCardInk = Color(0xFF2A2A2E)
private val FontCardInkSecondary = Color(0xFF8B8F99)

/**
 * Entry point that wires live FontsManager state into FontStoreContent. When onApply is null, a
 * tap applies the font through FontsManager.applyFont. When ui is null, every item has a null SKU,
 * so no exchange sheet can open and each tap applies directly.
 */
@Composable
fun FontStorePage(
    onApply: ((String) -> Unit)? = null,
    ui: BenefitPurchaseUi? = null,
    badges: Map<String, BenefitBadge> = emptyMap(),
    onOpenMembership: () -> Unit = {},
    isVip: Boolean = false,
    modifier: Modifier = Modifier
) {
    // remember keeps the Koin lookup from running again on every recomposition.
    val fontsManager = remember { KoinPlatform.getKoin().get<FontsManager>() }
    // Both flows are collected with collectAsStateWithLifecycle, so collection pauses while the
    // lifecycle is below STARTED and the page recomposes on each new value.
    val selectedFontId by fontsManager.currentFontId.collectAsStateWithLifecycle()
    val fonts by fontsManager.availableFonts.collectAsStateWithLifecycle()
    // Each font is matched to its SKU by the key "font." plus the option id, so an id of "x" looks
    // up "font.x". Fonts with no matching SKU keep a null sku.
    val storeItems = fonts.map { option ->
        FontStoreItem(option, ui?.skuForBenefitKey("font." + option.id))
    }

    FontStoreContent(
        items = storeItems,
        currentId = selectedFontId,
        badges = badges,
        ui = ui,
        onApply = onApply ?: fontsManager::applyFont,
        onOpenMembership = onOpenMembership,
        modifier = modifier,
        isVip = isVip
    )
}

/**
 * Font store tab: banner, category pills, font grid, VIP float bar and the
 * exchange sheet for the selected font.
 */
@Composable
fun FontStoreContent(
    items: List<FontStoreItem>,
    currentId: String,
    badges: Map<String, BenefitBadge>,
    ui: BenefitPurchaseUi?,
    onApply: (String) -> Unit,
    onOpenMembership: () -> Unit,
    modifier: Modifier = Modifier,
    isVip: Boolean = false
) {
    // Category pills built from the fixed order; "all" is the default and shows every font.
    var filter by remember { mutableStateOf("all") }
    // Holds the item whose exchange sheet is open. Setting it to null closes the sheet.
    var exchanging by remember { mutableStateOf<FontStoreItem?>(null) }
    val filters = fontStoreFilters(items)
    // A stored pill that is no longer offered, for example after the fonts list changes, falls
    // back to "all" for display. The remembered state itself is not rewritten.
    val activeFilter = if (filters.any { f -> f.first == filter }) filter else "all"
    val visible = fontStoreVisible(items, activeFilter)

    // The VIP bar text is built from the SKUs of all items, not only the visible ones, so
    // switching pills does not change the bar.
    val vipBarText = storeFigVipFloatBarText(
        StoreFigTabIcon.Font,
        items.mapNotNull { item -> item.sku },
        isVip
    )

    Box(
        modifier = modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart
    ) {
        Column(modifier = Modifier.fillMaxSize()) {
            val banner = storeFigBannerOf(StoreFigTabIcon.Font)
            StoreFigBanner(banner.title, banner.subtitle, banner.art)
            StoreFigPanel(Modifier.weight(1f)) {
                // fontStoreFilters always returns "all" first, so a size above one means at least
                // one real category exists. With only "all", the pills row is hidden.
                if (filters.size > 1) {
                    StoreFigPills(
                        filters,
                        activeFilter,
                        { filter = it },
                        Modifier.padding(top = MyukoTheme.paddings.mediumLarge)
                    )
                }

                // Leave room for the VIP float bar at the bottom when it is shown.
                val gridBottom = if (vipBarText != null) storeFigVipFloatBarReserve else MyukoTheme.paddings.huge
                LazyVerticalGrid(
                    columns = GridCells.Fixed(3),
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(
                        start = MyukoTheme.paddings.huge,
                        top = MyukoTheme.paddings.mediumLarge,
                        end = MyukoTheme.paddings.huge,
                        bottom = gridBottom
                    ),
                    verticalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.large),
                    horizontalArrangement = Arrangement.spacedBy(StoreFigTokens.gridColumnGap)
                ) {
                    // Cells are keyed by option id, which keeps cell identity stable across filter
                    // changes. Lazy grids reject duplicate keys, so option ids must be unique.
                    items(visible, key = { item -> item.option.id }) { item ->
                        val sku = item.sku
                        val badge = sku?.let { s -> badges[s.benefitKey] }
                        // isPurchasable is always true here, so the not-purchasable branch of
                        // fontPriceCopy is never reached from the grid.
                        val price = fontPriceCopy(
                            sku = sku,
                            badge = badge,
                            isFree = isBuiltinFont(item.option.id),
                            isPurchasable = true
                        )
                        // The tint index comes from the item's position in the full list, not in
                        // the filtered one, so a card keeps its color when pills change. For
                        // example, index 7 maps to 7 mod 6 = 1, the second tint.
                        val tintIndex = items.indexOfFirst { other -> other.option.id == item.option.id }
                        FontStoreCell(
                            option = item.option,
                            tint = fontCardTint(tintIndex.coerceAtLeast(0)),
                            selected = currentId == item.option.id,
                            copy = price,
                            onClick = {
                                if (sku != null && ui != null && ui.buyInsteadOfApply(sku.benefitKey, badges) != null) {
                                    // A non-null result from buyInsteadOfApply means the font must
                                    // be bought first, so the sheet opens instead of applying.
                                    exchanging = item
                                } else {
                                    // Built-in, owned or SKU-less fonts, and every font when ui is
                                    // null, are applied directly by id.
                                    onApply(item.option.id)
                                }
                            }
                        )
                    }
                }
            }
        }

        // The bar is a sibling of the Column inside the Box, so it floats over the bottom of the
        // grid instead of taking layout space.
        if (vipBarText != null) {
            StoreFigVipFloatBar(
                vipBarText,
                onOpenMembership,
                Modifier.align(Alignment.BottomCenter)
            )
        }
    }

    // A delegated var cannot be smart-cast, so it is copied to a local val before the null checks.
    val exchangeItem = exchanging
    val exchangeSku = exchangeItem?.sku
    if (exchangeItem != null && exchangeSku != null && ui != null) {
        // The same index lookup as in the grid, so the sheet preview uses the same tint as the
        // tapped card.
        val exchangeIndex = items.indexOfFirst { other -> other.option.id == exchangeItem.option.id }
        // Opening membership from the sheet clears the sheet state first and only then runs the
        // caller's callback.
        FontExchangeSheet(
            option = exchangeItem.option,
            sku = exchangeSku,
            tint = fontCardTint(exchangeIndex.coerceAtLeast(0)),
            purchase = ui,
            badges = badges,
            onOpenMembership = {
                exchanging = null
                onOpenMembership()
            },
            onDismiss = { exchanging = null }
        )
    }
}

/** Store grid cell: tinted preview, font name and price line. */
@Composable
private fun FontStoreCell(
    option: AppFontOption,
    tint: Color,
    selected: Boolean,
    copy: FontPriceCopy,
    onClick: (() -> Unit)?
) {
    // Each cell carries a test tag with its font id. It is clickable only when a handler is given,
    // and the grid always passes one.
    val cellModifier = Modifier
        .testTag("storeFigFontCell_${option.id}")
        .let { base ->
            if (onClick != null) base.clickable(role = Role.Button, onClick = onClick) else base
        }
    Column(
        modifier = cellModifier,
        verticalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.small),
        horizontalAlignment = Alignment.Start
    ) {
        // The in-use badge is drawn over the preview's top-start corner inside the same Box.
        Box(contentAlignment = Alignment.TopStart) {
            FontPreviewBox(
                option = option,
                tint = tint,
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(18f / 13f)
            )
            if (selected) {
                FontInUseBadge(modifier = Modifier.align(Alignment.TopStart))
            }
        }
        SingleText(
            text = option.name,
            style = MyukoTheme.typography.bodyMedium,
            color = MyukoTheme.colorScheme.textAndIconColorPrimary,
            overflow = TextOverflow.Ellipsis
        )
        // Merged semantics give the cell's status area a single content description built by
        // fontCellDescription, covering the name, the in-use state and the price.
        Box(
            modifier = Modifier
                .testTag("storeFigFontPrice_${option.id}")
                .semantics(mergeDescendants = true) {
                    contentDescription = fontCellDescription(option.name, selected, copy)
                }
        ) {
            val statusText = copy.statusText
            // A status label, such as free or owned, replaces the coin price row entirely.
            if (statusText != null) {
                SingleText(
                    text = statusText,
                    style = MyukoTheme.typography.labelLarge,
                    color = MyukoTheme.colorScheme.brandColor,
                    fontWeight = FontWeight.Medium
                )
            } else {
                StoreFigPriceRow(
                    coinPrice = copy.coin,
                    memberFree = copy.memberFree,
                    suffix = copy.suffix
                )
            }
        }
    }
}

/** "In use" badge shown on the top-start corner of the current font's card. */
@Composable
private fun FontInUseBadge(modifier: Modifier = Modifier) {
    // Only the top-start and bottom-end corners are rounded, which makes the badge sit as a tab in
    // the card's corner.
    SingleText(
        text = "使用中",
        modifier = modifier
            .testTag("storeFigFontInUse")
            .clip(RoundedCornerShape(topStart = 12.dp, bottomEnd = 8.dp))
            .background(MyukoTheme.colorScheme.brandColor)
            .padding(horizontal = MyukoTheme.paddings.small, vertical = 1.dp),
        color = Color.White,
        fontWeight = FontWeight.Medium,
        style = MyukoTheme.typography.labelSmall
    )
}

/** Tinted rounded canvas (white stroke in dark mode) showing sample text in the font. */
@Composable
private fun FontPreviewBox(
    option: AppFontOption,
    tint: Color,
    modifier: Modifier = Modifier
) {
    // A null from rememberAppFontFamily falls back to the default family, so the preview still
    // renders.
    val family = rememberAppFontFamily(option.id) ?: FontFamily.Default
    val shape = MyukoTheme.shapes.mediumSmall
    // Clip comes before background so the tint follows the rounded shape. clearAndSetSemantics
    // hides the sample text from accessibility services, leaving the cell's merged description to
    // speak for it.
    Box(
        modifier = modifier
            .clip(shape)
            .background(tint)
            .let { base ->
                if (StoreFigTokens.isDark) {
                    base.border(
                        border = BorderStroke(1.dp, Color.White),
                        shape = shape
                    )
                } else {
                    base
                }
            }
            .clearAndSetSemantics { },
        contentAlignment = Alignment.Center
    ) {
        // Both sample lines are drawn in the option's font family, so the card previews the font
        // for CJK and Latin glyphs.
        FixedFontScale {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                SingleText(
                    text = "大家好",
                    style = MyukoTheme.typography.titleLarge.copy(
                        fontWeight = FontWeight.Normal,
                        fontFamily = family
                    ),
                    color = FontCardInk
                )
                SingleText(
                    text = "Aa 永和九年",
                    style = MyukoTheme.typography.labelSmall.copy(
                        fontFamily = family
                    ),
                    color = FontCardInkSecondary
                )
            }
        }
    }
}

/** Exchange sheet for a font SKU; dismisses itself once the SKU is no longer buyable. */
@Composable
fun FontExchangeSheet(
    option: AppFontOption,
    sku: BenefitSku,
    tint: Color,
    purchase: BenefitPurchaseUi,
    badges: Map<String, BenefitBadge>,
    onOpenMembership: () -> Unit,
    onDismiss: () -> Unit
) {
    // stillBuyable is recomputed on every recomposition. The effect runs again only when it
    // changes, and when it becomes false, for example once the font becomes owned after a
    // purchase, the sheet closes. If it is already false on first composition, the sheet closes at
    // once.
    val stillBuyable = purchase.buyInsteadOfApply(sku.benefitKey, badges) != null
    LaunchedEffect(stillBuyable) {
        if (!stillBuyable) {
            onDismiss()
        }
    }
    // Processing is tracked per skuId, so the button shows progress only for this SKU's purchase.
    val processing = purchase.isProcessing(sku.skuId)
    // A null, zero or negative coin price becomes null, which turns the button label into the
    // free-claim text.
    val coinPrice = sku.coinPrice?.takeIf { it > 0L }
    StoreFigSheet(
        "兑换权益",
        Res.drawable.mall_sheet_header_art,
        onDismiss,
        {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.mediumLarge)
            ) {
                StoreFigVipButton(onOpenMembership, Modifier.weight(1f))
                // The pay button stays enabled when nothing is busy, or when the busy work is this
                // SKU's own purchase.
                StoreFigPayButton(
                    coinPrice,
                    processing,
                    !purchase.busy || processing,
                    {
                        // Two actions go out in one click: RequestBuy names this SKU and then
                        // Confirm follows it.
                        purchase.onAction(BenefitPurchaseAction.RequestBuy(sku))
                        purchase.onAction(BenefitPurchaseAction.Confirm)
                    },
                    Modifier.weight(1.6f),
                    if (coinPrice == null) "免费领取" else "兑换"
                )
            }
        },
        {
            Spacer(Modifier.height(MyukoTheme.paddings.extraLarge))
            Box(
                modifier = Modifier.fillMaxWidth(),
                contentAlignment = Alignment.Center
            ) {
                FontPreviewBox(
                    option = option,
                    tint = tint,
                    modifier = Modifier
                        .testTag("storeFigFontExchangePreview")
                        .width(192.dp)
                        .height(72.dp)
                )
            }
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = MyukoTheme.paddings.large),
                horizontalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.small, Alignment.CenterHorizontally),
                verticalAlignment = Alignment.CenterVertically
            ) {
                FontTag("字体", StoreFigTokens.pillSelectedBg(), MyukoTheme.colorScheme.brandColor)
                SingleText(
                    text = option.name,
                    color = MyukoTheme.colorScheme.textAndIconColorPrimary,
                    fontWeight = FontWeight.Medium,
                    style = MyukoTheme.typography.bodyLarge
                )
                // The validity tag appears only when fontValiditySuffix recognises the SKU's
                // validity type.
                fontValiditySuffix(sku)?.let { suffix ->
                    FontTag(
                        suffix,
                        MyukoTheme.colorScheme.bgColorSecondaryContainer,
                        MyukoTheme.colorScheme.textAndIconColorSecondary
                    )
                }
            }
            StoreFigInfoBox(
                fontExchangeNote(sku),
                Modifier.padding(top = MyukoTheme.paddings.large)
            )
            // Tapping to earn coins closes the sheet first, then invokes onEarnCoins only when it
            // is set.
            StoreFigBalanceRow(
                purchase.state.coinBalance,
                true,
                {
                    onDismiss()
                    purchase.onEarnCoins?.invoke()
                },
                Modifier.padding(top = MyukoTheme.paddings.small, bottom = MyukoTheme.paddings.small)
            )
        }
    )
}

/** Small rounded label with a solid background. */
@Composable
private fun FontTag(
    text: String,
    background: Color,
    textColor: Color
) {
    SingleText(
        text = text,
        modifier = Modifier
            .clip(RoundedCornerShape(4.dp))
            .background(background)
            .padding(horizontal = MyukoTheme.paddings.small, vertical = 2.dp),
        style = MyukoTheme.typography.labelLarge,
        color = textColor
    )
}

/** Per-card tint: cycles the fixed palette by index. */
private fun fontCardTint(index: Int): Color =
    FontCardTints[index.mod(FontCardTints.size)]

/** Price line shown under a font cell. */
fun fontPriceCopy(
    sku: BenefitSku?,
    badge: BenefitBadge?,
    isFree: Boolean,
    isPurchasable: Boolean
): FontPriceCopy {
    // The checks run in a fixed priority order: built-in free, then owned, then not purchasable,
    // then missing SKU. Each returns a status-only copy with no coin price.
    if (isFree) {
        return FontPriceCopy(null, false, null, "免费")
    }
    if (isOwnedBadge(badge)) {
        return FontPriceCopy(null, false, null, "已拥有")
    }
    if (!isPurchasable) {
        return FontPriceCopy(null, false, null, "暂不可购")
    }
    if (sku == null) {
        return FontPriceCopy(null, false, null, "免费")
    }

    // The font counts as included for members when the SKU lists any member level id.
    val includedInMember = sku.memberIncludedLevelIds.isNotEmpty()
    // A coin price of zero is treated as no price. For example, 300 with member levels gives coin
    // 300 and memberFree true with no suffix. 300 without member levels and a forever validity
    // gives the permanent suffix instead.
    val storeCoinPrice = sku.coinPrice?.takeIf { it != 0L }
    if (storeCoinPrice != null) {
        return FontPriceCopy(
            storeCoinPrice,
            includedInMember,
            if (includedInMember) null else fontValiditySuffix(sku),
            null
        )
    }

    // With no coin price but member inclusion, only the member-free marker is shown.
    if (includedInMember) {
        return FontPriceCopy(null, true, null, null)
    }

    // A SKU with neither a coin price nor member inclusion is shown as free.
    return FontPriceCopy(null, false, null, "免费")
}

/** Category pills: "all" first, then the categories present in the SKU tags, in fixed order. */
fun fontStoreFilters(items: List<FontStoreItem>): List<Pair<String, String>> {
    // The union of tags across all items. Items without a SKU add nothing, and duplicate tags
    // collapse in the set.
    val available = items
        .flatMap { item -> item.sku?.tags ?: emptySet() }
        .toSet()
    // Pill order follows FontStoreCategoryOrder, and tags not in that list never become pills.
    val ordered = FontStoreCategoryOrder.filter { category -> category in available }
    return buildList {
        // "all" is always the first pill, with its own display label. Category pills use the tag
        // both as id and as label.
        add("all" to "全部")
        ordered.forEach { category -> add(category to category) }
    }
}

/** "all" shows everything, else filter by tag. */
fun fontStoreVisible(items: List<FontStoreItem>, filterId: String): List<FontStoreItem> {
    return if (filterId == "all") {
        items
    } else {
        // Items without a SKU have no tags, so they appear only under "all".
        items.filter { item -> filterId in (item.sku?.tags ?: emptySet()) }
    }
}

/**
 * forever → "永久", permanent → "永久",
 * day(s) + validity_days → "N 天体验"; else null.
 */
fun fontValiditySuffix(sku: BenefitSku): String? {
    // Lowercasing with Locale.ROOT makes matching independent of the device locale, so "Forever"
    // and "DAYS" are both recognised.
    return when (sku.validityType?.lowercase(Locale.ROOT)) {
        "forever", "permanent" -> "永久"
        "day", "days" -> {
            val days = sku.validityDays
            // A day-based SKU with validityDays 7 yields "7 天体验". Without a day count it yields
            // null, and no suffix or tag is shown.
            if (days != null) "${days.toInt()} 天体验" else null
        }
        else -> null
    }
}

/**
 * Used by the grid to force the free label for bundled fonts before any SKU data is consulted.
 */
fun isBuiltinFont(id: String): Boolean = id in BuiltinFontIds

/** Accessibility text: in-use short-circuit, then status text, else 金币 + 会员免费 + suffix. */
fun fontCellDescription(
    name: String,
    selected: Boolean,
    price: FontPriceCopy
): String {
    // Being in use overrides all price text, and a status label comes next. Otherwise the parts
    // are joined with a full-width comma only between non-empty parts: coin 300 with memberFree
    // gives "300 金币，会员免费", and memberFree alone gives just "会员免费".
    val statusText = price.statusText
    val priceDescription = when {
        selected -> "使用中"
        statusText != null -> statusText
        else -> buildString {
            price.coin?.let { coin -> append("$coin 金币") }
            if (price.memberFree) {
                if (isNotEmpty()) append("，会员免费") else append("会员免费")
            }
            price.suffix?.let { suffix ->
                if (isNotEmpty()) append("，$suffix") else append(suffix)
            }
        }
    }
    // The name and the price description are combined by namedActionContentDescription into the
    // final spoken text.
    return namedActionContentDescription(name, priceDescription)
}

/** Explanatory note shown in the font exchange sheet. */
fun fontExchangeNote(sku: BenefitSku): String {
    // Permanent SKUs read as permanent. Any other SKU uses validityDays when present, so 30
    // becomes "30 天内", even when the validity type is unrecognised. With no days it falls back to
    // the limited-time wording.
    val validity = fontValiditySuffix(sku)
    val validityText = when {
        validity == "永久" -> "永久"
        else -> sku.validityDays?.let { days -> "${days.toInt()} 天内" } ?: "限时"
    }
    // The validity text is spliced into a fixed sentence about the font replacing the app font
    // globally and where to find it after exchange.
    return "说明：APP全局替换，$validityText" + "生效，兑换后可立即使用或在权益商城右上角【我的权益】中查找替换字体。"
}
