/*
 * Draws the skin-store benefit-card grid cells and builds their accessibility text.
 * rememberBenefitRowNameLines measures every name in a row, and the caller passes the result to
 * each BenefitCardGridCell as nameLines so the cells reserve the same name height. Each cell
 * stacks BenefitCardGridFace, the full name and a price row pinned to the bottom, and its
 * description comes from benefitCardCellDescription, benefitMemberFree and
 * benefitExchangePayLabel. The face picks colours and art from storeFigCardKind and shortens the
 * name with benefitCardShortName. Throughout, a coinPrice of 0 means free and null means no price.
 */
package com.yy.myuko.shared.presentation.screen.skinstore

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.shared.Res
import com.yy.myuko.shared.mall_card_art_ad
import com.yy.myuko.shared.mall_card_art_4k
import com.yy.myuko.shared.mall_card_art_svip
import com.yy.myuko.shared.mall_card_art_download
import com.yy.myuko.shared.mall_card_art_cast
import com.yy.myuko.shared.mall_card_art_cache
import com.yy.myuko.shared.mall_card_art_resign
import com.yy.myuko.shared.domain.benefit.BenefitBadge
import com.yy.myuko.shared.domain.benefit.BenefitSku
import com.yy.myuko.shared.presentation.widget.SingleText
import com.yy.myuko.shared.presentation.widget.rememberBigFontMaxLines
import com.yy.myuko.shared.presentation.widget.rememberTextLinesHeight

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.painterResource

/** 面额数字的固定字号。*/
private val BenefitCardNumberSize = 24.sp

/** 网格单元的最小高度，让同一行的卡片高度有统一下限。*/
private val BenefitCardCellMinHeight = 123.dp

/**
 * 按给定宽度测量一组名字，返回其中最多的行数（限制在 1 到大字号下允许的最大行数之间），
 * 供同一行的卡片统一名字区域的高度。
 */
@Composable
fun rememberBenefitRowNameLines(names: List<String>, maxWidth: Dp): Int {
    // A cap of 1 or less means every name is limited to one line, so the text measurement is
    // skipped.
    val maxLines = rememberBigFontMaxLines(1, 3)
    if (maxLines <= 1) return 1

    val textStyle = MyukoTheme.typography.bodySmall.copy(fontWeight = FontWeight.Medium)
    val measurer = rememberTextMeasurer()
    val density = LocalDensity.current
    // The key covers the names, width, style, line cap and both density factors, so the count is
    // measured again when any of them changes; otherwise a font-scale change would keep a stale
    // height.
    return remember(names, maxWidth, textStyle, maxLines, density.density, density.fontScale) {
        // The width is converted to whole pixels and floored at 1 so the constraint is never zero
        // or negative; for example, 80.dp at density 2.75 gives 220 px.
        val widthPx = with(density) { maxWidth.toPx() }.toInt().coerceAtLeast(1)
        // Takes the largest wrapped line count and clamps it to 1..maxLines; an empty list yields
        // null and falls back to 1. For example, names wrapping to 1 and 3 lines under a cap of 3
        // give 3.
        names.maxOfOrNull { name ->
            measurer.measure(
                text = name,
                style = textStyle,
                constraints = Constraints(maxWidth = widthPx),
                maxLines = maxLines,
            ).lineCount
        }
            ?.coerceIn(1, maxLines)
            ?: 1
    }
}

/**
 * 权益卡网格的单元：卡面 + 全名 + 价格行，整块可点击兑换。
 */
@Composable
fun BenefitCardGridCell(
    sku: BenefitSku,
    ownedRights: Long?,
    badge: BenefitBadge?,
    onOpen: () -> Unit,
    modifier: Modifier = Modifier,
    nameLines: Int = rememberBigFontMaxLines(1, 3),
) {
    // fillMaxHeight together with the minimum height lets cells stretch to the row's tallest cell
    // without dropping below 123dp; the whole column is the click target for onOpen.
    Column(
        modifier = modifier
            .fillMaxHeight()
            .heightIn(min = BenefitCardCellMinHeight)
            .clickable(onClickLabel = "兑换", role = Role.Button, onClick = onOpen)
            // 把卡面上的名称、面额、已有数量和价格合成一句无障碍描述
            .semantics(mergeDescendants = false) {
                // The description reuses the same member-free and pay-label helpers as the visible
                // price row, so spoken and shown prices stay in step.
                contentDescription = benefitCardCellDescription(
                    sku = sku,
                    ownedRights = ownedRights,
                    memberFree = benefitMemberFree(sku, badge),
                    payLabel = benefitExchangePayLabel(sku, badge),
                )
            },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        BenefitCardGridFace(
            sku = sku,
            ownedRights = ownedRights,
        )

        val bodySmall = MyukoTheme.typography.bodySmall
        // The row-wide nameLines is clamped to this cell's own cap, so a row value above it never
        // reserves more height than the text may use.
        val nameMaxLines = rememberBigFontMaxLines(1, 3)
        SingleText(
            text = sku.displayName.trim().ifEmpty { "权益卡" },
            style = bodySmall,
            color = MyukoTheme.colorScheme.textAndIconColorPrimary,
            fontWeight = FontWeight.Medium,
            maxLines = nameMaxLines,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier
                .padding(top = MyukoTheme.paddings.medium)
                // 名字区域至少占同一行所需的行高，让同一行卡片的价格行对齐
                .heightIn(
                    min = rememberTextLinesHeight(
                        bodySmall,
                        nameLines.coerceIn(1, nameMaxLines),
                    ),
                )
                .testTag("benefit_card_full_name"),
        )

        // 价格大于 0 时显示金币价格；价格为 0 时显示"免费"；价格为空时两者都不显示。
        val isFreePrice = sku.coinPrice == 0L
        // Only positive prices become a coin label. For example, 0 gives no coin label plus "免费",
        // 120 gives 120 and no free label, and null gives neither.
        val pricePayLabel = sku.coinPrice?.takeIf { it > 0L }
        val priceFreeLabel = "免费".takeIf { isFreePrice }

        // 剩余空间推给价格行，使其贴底
        Spacer(modifier = Modifier.weight(1f))
        // Member-free status is passed alongside the price so the row can show both.
        StoreFigPriceRow(
            coinPrice = pricePayLabel,
            memberFree = benefitMemberFree(sku, badge),
            freeLabel = priceFreeLabel,
            modifier = Modifier.padding(top = 2.dp),
        )
    }
}

/**
 * 单张权益卡的卡面：渐变底 + 卡图 + 图标 + 短名 + 面额，拥有时右上角显示"已有 N"。
 */
@Composable
fun BenefitCardGridFace(
    sku: BenefitSku,
    ownedRights: Long?,
    modifier: Modifier = Modifier,
) {
    // One card kind drives the gradient, the accent and ink colours, and the art chosen by
    // benefitCardArt.
    val kind = storeFigCardKind(sku)
    val tokens = StoreFigTokens
    val cardStyle = tokens.cardColors(kind)
    // A null, zero or negative count hides the owned badge and the name-row padding for it.
    val hasOwned = ownedRights != null && ownedRights > 0L
    // "已有 N" 徽章测得的宽度，用来给名字行右侧留白，避免名字被徽章盖住
    val density = LocalDensity.current
    // Holds the owned badge's measured width in dp, starting at 44.dp until the badge is laid out.
    // The onSizeChanged write below updates it, which recomposes the name row's end padding.
    val ownedBadgeHeightDp = remember { mutableStateOf(44.dp) }
    Box(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = tokens.cardFaceHeight)
            .clip(RoundedCornerShape(12.dp))
            .background(tokens.cardGradient(kind)),
        contentAlignment = Alignment.TopStart,
    ) {
        // Drawn first so it lies beneath the text column, anchored to the bottom-end corner at a
        // fixed size.
        Image(
            painter = painterResource(benefitCardArt(kind)),
            contentDescription = null,
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .size(width = tokens.cardArtWidth, height = tokens.cardArtHeight),
            contentScale = ContentScale.Fit,
        )

        // With the minimum height and SpaceBetween, the name row stays at the top and the
        // denomination sits at the bottom.
        Column(
            modifier = Modifier
                .heightIn(min = tokens.cardFaceHeight)
                .padding(start = 10.dp, top = 10.dp, end = 10.dp, bottom = MyukoTheme.paddings.medium),
            verticalArrangement = Arrangement.SpaceBetween,
            horizontalAlignment = Alignment.Start,
        ) {
            // The end padding is the badge width minus the column's own 10dp end padding plus
            // extraSmall, floored at 0. A 44dp badge gives 34dp plus extraSmall.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.padding(end = if (hasOwned) (ownedBadgeHeightDp.value - 10.dp + MyukoTheme.paddings.extraSmall).coerceAtLeast(0.dp) else 0.dp),
                horizontalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.extraSmall),
            ) {
                Box(
                    modifier = Modifier
                        .size(16.dp)
                        .clip(RoundedCornerShape(4.dp))
                        .background(cardStyle.accent),
                    contentAlignment = Alignment.Center,
                ) {
                    // The kind's vector icon is tinted white on a 16dp square filled with the
                    // accent colour.
                    Image(
                        painter = rememberVectorPainter(benefitCardTheme(sku).icon),
                        contentDescription = null,
                        colorFilter = ColorFilter.tint(Color.White),
                        modifier = Modifier.size(11.dp),
                    )
                }
                // weight(1f) gives the short name the width left after the icon, so it ellipsizes
                // after at most the big-font line cap.
                val nameMaxLines = rememberBigFontMaxLines(1, 2)
                SingleText(
                    text = benefitCardShortName(sku),
                    overflow = TextOverflow.Ellipsis,
                    style = MyukoTheme.typography.labelLarge,
                    fontWeight = FontWeight.SemiBold,
                    color = cardStyle.ink,
                    maxLines = nameMaxLines,
                    modifier =
                        Modifier
                            .weight(1f)
                            .testTag("benefit_card_name"),
                )
            }

            // 面额以 "数字 + 单位" 展示，数字用大字、单位用小字，不随系统字号缩放。
            val denomination = benefitCardDenomination(sku)
            // Skipped when the helper returns null; first holds the number and second the unit.
            if (denomination != null) {
                FixedFontScale {
                    Row(
                        verticalAlignment = Alignment.Bottom,
                        horizontalArrangement = Arrangement.spacedBy(2.dp),
                    ) {
                        SingleText(
                            text = denomination.first,
                            fontWeight = FontWeight.Bold,
                            color = cardStyle.ink,
                            style = MyukoTheme.typography.titleLarge.copy(
                                fontSize = BenefitCardNumberSize,
                                lineHeight = 30.sp,
                            ),
                        )
                        SingleText(
                            text = denomination.second,
                            fontWeight = FontWeight.Medium,
                            color = cardStyle.ink,
                            style = MyukoTheme.typography.labelMedium,
                            modifier = Modifier.padding(bottom = 4.dp),
                        )
                    }
                }
            }
        }

        // Placed after the column so the badge draws on top at the top-end corner; its measured
        // size feeds the padding above.
        if (hasOwned) {
            StoreFigBadge(
                text = "已有 $ownedRights",
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .onSizeChanged { ownedBadgeHeightDp.value = with(density) { it.width.toDp() } },
            )
        }
    }
}

/**
 * 网格单元的无障碍描述：依次拼接"操作 + 短名 + 面额"、已有数量、全名和价格，以"，"分隔，空项略去。
 */
fun benefitCardCellDescription(
    sku: BenefitSku,
    ownedRights: Long?,
    memberFree: Boolean,
    payLabel: String,
): String {
    // The pay label is joined directly to the short name with no separator, e.g. "兑换" plus "免广告卡"
    // gives "兑换免广告卡"; the denomination follows with spaces.
    val name = benefitCardShortName(sku)
    val denomination = benefitCardDenomination(sku)
    val statusParts = buildString {
        append(name)
        if (denomination != null) {
            append(" ")
            append(denomination.first)
            append(" ")
            append(denomination.second)
        }
    }
    // The owned part is left out unless the count is positive.
    val owned = ownedRights?.takeIf { it > 0L }?.let { "已有 $it" }
    val coinPrice = sku.coinPrice
    // Price 0 reads as free, any other non-null price reads as coins with a member-free note when
    // memberFree is set, and null leaves the price out.
    val priceText = when {
        coinPrice == 0L -> "免费"
        coinPrice != null -> if (memberFree) "$coinPrice 金币，会员免费" else "$coinPrice 金币"
        else -> null
    }
    // listOfNotNull drops only the owned and price parts, so the result always has at least two
    // parts: the action plus status, and the full name.
    return listOfNotNull(
        payLabel + statusParts,
        owned,
        sku.displayName.trim().ifEmpty { "权益卡" },
        priceText,
    ).joinToString("，")
}

/**
 * 卡面上的短名：去掉末尾括号内容和"数字 + 单位"后缀；去完为空时退回全名或"权益卡"。
 */
fun benefitCardShortName(sku: BenefitSku): String {
    val name = sku.displayName.trim()
    // Removes one trailing bracketed segment, full- or half-width, that has no brackets inside it.
    // For example, "去广告卡 7天（限时）" becomes "去广告卡 7天".
    val withoutBracket = Regex("\\s*[（(][^（()）]*[)）]\\s*$").replace(name, "")
    // Then strips a trailing number followed by one of the listed units, so "去广告卡 7天" becomes
    // "去广告卡"; any other unit is kept.
    val shortName = Regex("\\s*\\d+\\s*(天|次|集|小时|分钟|张)\\s*$").replace(withoutBracket, "").trim()
    // When only a number and unit were left, such as "7天", the untrimmed full name is returned; an
    // empty name falls back to "权益卡".
    if (shortName.isEmpty()) {
        return name.ifEmpty { "权益卡" }
    }
    return shortName
}

/** 兑换操作的无障碍描述；[payLabel] 为空表示兑换正在处理中。*/
fun benefitExchangePayDescription(sku: BenefitSku, payLabel: String?): String {
    val name = sku.displayName.trim().ifEmpty { "权益卡" }
    val coinPrice = sku.coinPrice
    // A null pay label stands for an exchange in progress, so no price is spoken.
    if (payLabel == null) {
        return "兑换${name}，处理中"
    }
    // Only a price that is neither null nor 0 is spoken in coins; both null and 0 end with the
    // free-claim wording.
    if (coinPrice != null && coinPrice != 0L) {
        return "$payLabel${name}，$coinPrice 金币"
    }
    return "$payLabel${name}，免费领取"
}

/** 价格为 0 时为"免费领取"，否则为"兑换"。*/
fun benefitExchangePayLabel(sku: BenefitSku, badge: BenefitBadge?): String {
    // Only a price of exactly 0 gives "免费领取"; null and every other value give "兑换".
    val coinPrice = sku.coinPrice
    if (coinPrice == null || coinPrice != 0L) {
        return "兑换"
    }
    return "免费领取"
}

/** 该权益包含在某个会员等级内，或带有会员免费标记。*/
fun benefitMemberFree(sku: BenefitSku, badge: BenefitBadge?): Boolean =
    sku.memberIncludedLevelIds.isNotEmpty() || badge == BenefitBadge.MemberFree

/**
 * Each kind maps to its own card art.
 */
fun benefitCardArt(kind: StoreFigCardKind): DrawableResource = when (kind) {
    StoreFigCardKind.NoAd -> Res.drawable.mall_card_art_ad
    StoreFigCardKind.Hd4k -> Res.drawable.mall_card_art_4k
    StoreFigCardKind.Svip -> Res.drawable.mall_card_art_svip
    StoreFigCardKind.Download -> Res.drawable.mall_card_art_download
    StoreFigCardKind.Cast -> Res.drawable.mall_card_art_cast
    StoreFigCardKind.CacheExpand -> Res.drawable.mall_card_art_cache
    StoreFigCardKind.ReSign -> Res.drawable.mall_card_art_resign
    // Other reuses the no-ad art.
    StoreFigCardKind.Other -> Res.drawable.mall_card_art_ad
}
