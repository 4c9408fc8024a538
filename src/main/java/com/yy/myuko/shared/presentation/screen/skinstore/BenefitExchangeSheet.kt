/*
 * Drives the store's benefit-card exchange UI in two exclusive stages: a bottom sheet that
 * previews the card and offers a coin exchange, then a success dialog once the purchase UI reports
 * a finished exchange. BenefitExchangeHost reads the shared BenefitPurchaseUi state and picks the
 * stage: a null exchangeSuccess shows the sheet, and a non-null one shows the dialog. The user's
 * taps go back out as BenefitPurchaseAction values or plain callbacks. The public text helpers at
 * the end build the sheet's title, limit tag and description from a BenefitSku.
 */
package com.yy.myuko.shared.presentation.screen.skinstore

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.shared.Res
import com.yy.myuko.shared.mall_redeem_ticket
import com.yy.myuko.shared.mall_sheet_header_art
import com.yy.myuko.shared.domain.benefit.BenefitBadge
import com.yy.myuko.shared.domain.benefit.BenefitSku
import com.yy.myuko.shared.domain.benefit.CardInstance
import com.yy.myuko.shared.domain.benefit.CardInstanceStatus
import com.yy.myuko.shared.presentation.widget.SingleText
import com.yy.myuko.shared.presentation.widget.rememberBigFontMaxLines

import org.jetbrains.compose.resources.painterResource

/**
 * Fixed width of the card preview in the sheet, so the preview does not stretch to the sheet's
 * full width.
 */
private val BenefitExchangePreviewWidth = 166.dp
private val SuccessArtWidth = 138.dp
private val SuccessArtHeight = 80.dp
/**
 * The ticket art sits half above the card and half inside it: the card is pushed down by this
 * amount, and its content starts SuccessArtHeight minus this (80 − 40 = 40dp) below the card's top
 * edge.
 */
private val SuccessArtOverlap = 40.dp

/**
 * Connects the exchange flow to the sheet and success-dialog composables: the sheet
 * shows until an exchange succeeds, then the success dialog offers “暂不使用” / “立即使用”.
 */
@Composable
fun BenefitExchangeHost(
    sku: BenefitSku?,
    badges: Map<String, BenefitBadge>,
    ui: BenefitPurchaseUi?,
    onOpenVip: () -> Unit,
    onCloseSheet: () -> Unit,
) {
    // Read once, so both branches below test the same snapshot; the sheet needs null and the
    // dialog needs non-null, so they never show together.
    val exchangeSuccess = ui?.exchangeSuccess
    if (sku != null && exchangeSuccess == null) {
        // A null ui still shows the sheet, but canBuy and isProcessing both become false and the
        // callbacks do nothing.
        BenefitExchangeSheet(
            sku = sku,
            badge = badges[sku.skuId],
            coinBalance = ui?.state?.coinBalance,
            isProcessing = ui?.isProcessing(sku.skuId) == true,
            canBuy = ui?.buyOn == true && ui.busy == false,
            onExchange = { ui?.onAction(BenefitPurchaseAction.Exchange(sku)) },
            onOpenVip = onOpenVip,
            onEarn = { ui?.onEarnCoins?.invoke() },
            onDismiss = onCloseSheet,
        )
    }
    if (ui != null && exchangeSuccess != null) {
        // "Use now" is offered only when activation is allowed and an UNUSED instance of the
        // exchanged SKU exists; firstOrNull picks the first such card in list order.
        val justExchangedUnused: CardInstance? = if (ui.canActivate) {
            ui.cardInstances.firstOrNull {
                it.skuId == exchangeSuccess.skuId && it.status == CardInstanceStatus.UNUSED
            }
        } else {
            null
        }
        // Clears the success state on ui before closing the sheet, so the host stops showing the
        // dialog; "later", dismiss and "use now" all end this way.
        val dismissSuccessFlow = {
            ui.onDismissExchangeSuccess()
            onCloseSheet()
        }
        // A null onUseNow here makes the dialog leave out its "立即使用" button.
        BenefitExchangeSuccessDialog(
            onUseNow = justExchangedUnused?.let { card ->
                {
                    // The dialog is closed first, and only then is the activation request sent
                    // with the card and the success record.
                    dismissSuccessFlow()
                    ui.onAction(BenefitPurchaseAction.RequestActivate(card, exchangeSuccess))
                }
            },
            onLater = dismissSuccessFlow,
            onDismiss = dismissSuccessFlow,
            chargeText = ui.exchangeCharge
                ?.takeIf { it.targetId == exchangeSuccess.skuId }
                ?.let { benefitChargeText(it.coinCost, it.coinBalance) },
        )
    }
}

/**
 * Sheet body for one SKU: the preview, the tags, the description and the balance, with a VIP
 * button and a coin pay button. Processing and enabled state come in from the caller and are not
 * worked out here.
 */
@Composable
fun BenefitExchangeSheet(
    sku: BenefitSku,
    badge: BenefitBadge?,
    coinBalance: Long?,
    isProcessing: Boolean,
    canBuy: Boolean,
    onExchange: () -> Unit,
    onOpenVip: () -> Unit,
    onEarn: () -> Unit,
    onDismiss: () -> Unit,
) {
    val coinAmount = sku.coinPrice
    val label = benefitExchangePayLabel(sku, badge)
    StoreFigSheet(
        title = "兑换权益",
        headerArt = Res.drawable.mall_sheet_header_art,
        onDismiss = onDismiss,
        action = {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 0.dp, vertical = MyukoTheme.paddings.medium),
                horizontalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.large),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                StoreFigVipButton(onClick = onOpenVip, modifier = Modifier.weight(1f))
                // A price of zero or below, or a missing one, is passed as null, so the button
                // gets no coin amount to show.
                StoreFigPayButton(
                    coinAmount = coinAmount?.takeIf { it > 0L },
                    isProcessing = isProcessing,
                    enabled = canBuy,
                    onClick = onExchange,
                    modifier = Modifier.weight(1.4f).semantics {
                        // While processing, the description leaves out the pay label.
                        contentDescription = benefitExchangePayDescription(
                            sku,
                            if (isProcessing) null else label,
                        )
                    },
                    label = label,
                )
            }
        },
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = MyukoTheme.paddings.medium),
            verticalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.large),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // owned = null renders the card face without any per-user ownership state.
            BenefitCardGridFace(
                sku = sku,
                ownedRights = null,
                modifier = Modifier.width(BenefitExchangePreviewWidth),
            )
            // Tags and title wrap onto new lines when they do not fit, and each line is centred; a
            // long title can push the limit tag to a second line.
            FlowRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(
                    MyukoTheme.paddings.small,
                    Alignment.CenterHorizontally,
                ),
                verticalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.extraSmall),
                itemVerticalAlignment = Alignment.CenterVertically,
            ) {
                ExchangeTag(
                    text = "权益卡",
                    background = StoreFigTokens.pillSelectedBg(),
                    textColor = MyukoTheme.colorScheme.brandColor,
                    modifier = Modifier.testTag("benefitExchangeKind"),
                )
                // The title's line cap comes from rememberBigFontMaxLines, between 1 and 3, and
                // anything past it is ellipsized.
                SingleText(
                    text = benefitExchangeTitle(sku),
                    style = MyukoTheme.typography.bodyMedium,
                    color = MyukoTheme.colorScheme.textAndIconColorPrimary,
                    fontWeight = FontWeight.Medium,
                    maxLines = rememberBigFontMaxLines(1, 3),
                    overflow = TextOverflow.Ellipsis,
                )
                // The limit tag is drawn only when benefitExchangeLimitTag gives a non-null
                // string.
                benefitExchangeLimitTag(sku)?.let {
                    ExchangeTag(
                        text = it,
                        background = StoreFigTokens.infoBoxColor(),
                        textColor = MyukoTheme.colorScheme.textAndIconColorSecondary,
                    )
                }
            }
            // The description always has text, because benefitExchangeInfoText falls back to the
            // name or to "权益卡".
            StoreFigInfoBox(text = "说明：${benefitExchangeInfoText(sku)}")
            // A tap on the earn entry calls onEarn, which the host sends to ui.onEarnCoins when
            // that exists.
            StoreFigBalanceRow(
                coinBalance = coinBalance,
                showEth = true,
                onGetEth = onEarn,
            )
        }
    }
}

/**
 * Post-exchange choice: “暂不使用” keeps the card unused; “立即使用” runs [onUseNow].
 *
 * When [onUseNow] is null the “立即使用” button is omitted. [chargeText] is shown
 * below the title when present.
 */
@Composable
fun BenefitExchangeSuccessDialog(
    onUseNow: (() -> Unit)?,
    onLater: () -> Unit,
    onDismiss: () -> Unit,
    chargeText: String? = null,
) {
    // usePlatformDefaultWidth = false removes the platform's dialog width, so the 40dp side
    // padding and the 320dp cap below set the card width.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Column(
            modifier = Modifier
                .padding(horizontal = 40.dp)
                .widthIn(max = 320.dp),
            verticalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.huge),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            val container = MyukoTheme.colorScheme.bgColorContainer
            // Top tint of the card's gradient, darker in the dark theme.
            val gradientTop = Color(if (StoreFigTokens.isDark()) 0xFF1F3560L else 0xFFD5E9FFL)
            // A Box stacks the ticket image on top of the card; the image is declared after the
            // card so it draws above it.
            Box(
                modifier = Modifier
                    .testTag("benefitExchangeSuccess")
                    .fillMaxWidth(),
                contentAlignment = Alignment.TopStart,
            ) {
                // Modifier order matters here: the first padding makes room for the overlapping
                // art, then clip rounds the corners, then the background and the gradient paint
                // inside that clip, and the last padding only insets the content.
                Column(
                    modifier = Modifier
                        .padding(top = SuccessArtOverlap)
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(16.dp))
                        .background(container)
                        .drawBehind {
                            // The gradient runs from gradientTop to the container colour over the
                            // top 110dp; below endY it stays at the container colour, so it blends
                            // into the plain background.
                            drawRect(
                                brush = Brush.verticalGradient(
                                    colors = listOf(gradientTop, container),
                                    endY = 110.dp.toPx(),
                                ),
                            )
                        }
                        .padding(
                            start = MyukoTheme.paddings.huge,
                            top = SuccessArtHeight - SuccessArtOverlap,
                            end = MyukoTheme.paddings.huge,
                            bottom = MyukoTheme.paddings.huge,
                        ),
                    verticalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.medium),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The title is two texts side by side so that "已放入背包" can use the brand
                    // colour.
                    Row(
                        modifier = Modifier,
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        SingleText(
                            text = "兑换成功，",
                            style = MyukoTheme.typography.titleMedium,
                            color = MyukoTheme.colorScheme.textAndIconColorPrimary,
                            fontWeight = FontWeight.SemiBold,
                        )
                        SingleText(
                            text = "已放入背包",
                            style = MyukoTheme.typography.titleMedium,
                            color = MyukoTheme.colorScheme.brandColor,
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                    // A null chargeText leaves no empty gap, because the line is left out of the
                    // column's spaced layout.
                    if (chargeText != null) {
                        SingleText(
                            text = chargeText,
                            modifier = Modifier.testTag("benefitExchangeCharge"),
                            style = MyukoTheme.typography.bodyMedium,
                            color = MyukoTheme.colorScheme.textAndIconColorPrimary,
                            textAlign = TextAlign.Center,
                            maxLines = 2,
                        )
                    }
                    val brandColor = MyukoTheme.colorScheme.brandColor
                    // The styled body text is keyed on the brand colour, so it is rebuilt only
                    // when the theme's brand colour changes.
                    val bodyText = remember(brandColor) { successBodyText(brandColor) }
                    Text(
                        text = bodyText,
                        style = MyukoTheme.typography.bodySmall,
                        color = MyukoTheme.colorScheme.textAndIconColorAverage,
                        textAlign = TextAlign.Center,
                        // No line limit, so the copy is never cut off.
                        maxLines = Int.MAX_VALUE,
                    )
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = MyukoTheme.paddings.small),
                        horizontalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.large),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // "暂不使用" is always shown; when onUseNow is null it is the only button and
                        // keeps its weight-1 share of the row.
                        SuccessButton(
                            label = "暂不使用",
                            background = StoreFigTokens.pillSelectedBg(),
                            textColor = MyukoTheme.colorScheme.brandColor,
                            onClick = onLater,
                            modifier = Modifier
                                .weight(1f)
                                .testTag("benefitExchangeLater"),
                        )
                        if (onUseNow != null) {
                            SuccessButton(
                                label = "立即使用",
                                background = MyukoTheme.colorScheme.brandColor,
                                textColor = Color.White,
                                onClick = onUseNow,
                                modifier = Modifier
                                    .weight(1f)
                                    .testTag("benefitExchangeUseNow"),
                            )
                        }
                    }
                }
                // TopCenter alignment puts the 138×80dp art at the top of the Box, and the card
                // starts 40dp lower, so the art crosses the card's top edge.
                Image(
                    painter = painterResource(Res.drawable.mall_redeem_ticket),
                    contentDescription = null,
                    modifier = Modifier
                        .align(Alignment.TopCenter)
                        .size(width = SuccessArtWidth, height = SuccessArtHeight),
                    contentScale = ContentScale.Fit,
                )
            }
            // The close button sits below the card, and like a dismiss request it calls onDismiss.
            StoreFigCloseButton(
                onClose = onDismiss,
                color = Color.White,
                size = 28.dp,
            )
        }
    }
}

/**
 * Small label chip: the text is clipped to 4dp corners and filled, with slim inner padding.
 */
@Composable
private fun ExchangeTag(text: String, background: Color, textColor: Color, modifier: Modifier = Modifier) {
    SingleText(
        text = text,
        modifier = modifier
            .clip(RoundedCornerShape(4.dp))
            .background(background)
            .padding(horizontal = MyukoTheme.paddings.extraSmall, vertical = 1.dp),
        style = MyukoTheme.typography.labelLarge,
        color = textColor,
    )
}

/**
 * Pill-shaped button that is at least 40dp tall. The click sits after the clip, so the press
 * ripple keeps the pill shape, and the padding inside it keeps the label off the rounded ends.
 */
@Composable
private fun SuccessButton(
    label: String,
    background: Color,
    textColor: Color,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Box(
        modifier = modifier
            .heightIn(min = 40.dp)
            .clip(CircleShape)
            .background(background)
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = MyukoTheme.paddings.medium),
        contentAlignment = Alignment.Center,
    ) {
        SingleText(
            text = label,
            style = MyukoTheme.typography.bodyMedium,
            color = textColor,
            fontWeight = FontWeight.Medium,
        )
    }
}

/**
 * The grant and validity texts that are not null are joined with "，". For example, both present
 * gives "A，B" and only one gives that one alone. If both are null the join is empty, so the
 * trimmed SKU name is used, or "权益卡" when the name is blank.
 */
fun benefitExchangeInfoText(sku: BenefitSku): String =
    listOfNotNull(benefitGrantText(sku), benefitValidityText(sku))
        .joinToString("，")
        .takeIf { it.isNotEmpty() }
        ?: sku.displayName.trim().ifEmpty { "权益卡" }

/**
 * The tag is built only when validityType equals "days" in any letter case and validityDays is
 * above zero. For example, 7 gives "限时7天". A null type, another type, or 0 days gives null.
 */
fun benefitExchangeLimitTag(sku: BenefitSku): String? =
    sku.validityDays?.takeIf {
        sku.validityType?.lowercase() == "days" && it > 0
    }?.let { "限时${it}天" }

/**
 * With a denomination pair (currency, value), the title is the short name, " * ", then currency
 * and value run together. For example, a pair of ("¥", 10) ends in " * ¥10". Without a
 * denomination it falls back the same way as the description.
 */
fun benefitExchangeTitle(sku: BenefitSku): String =
    benefitCardDenomination(sku)?.let { (currency, value) ->
        "${benefitCardShortName(sku)} * $currency$value"
    } ?: sku.displayName.trim().ifEmpty { "权益卡" }

/** Success copy with `【我的权益】` rendered in [highlight]. */
private fun successBodyText(highlight: Color): AnnotatedString = buildAnnotatedString {
    // This span is the part drawn in the highlight colour; it is found inside the sentence rather
    // than given as an index, so changing the sentence keeps the styling in step.
    val segment = "【我的权益】"
    val raw = "• 如暂不使用，随后可在权益商城右上角${segment}中查找使用"
    // If the segment is missing, the plain sentence is appended with no highlight.
    val start = raw.indexOf(segment)
    if (start < 0) {
        append(raw)
        return@buildAnnotatedString
    }
    // The sentence is split around the segment: with the segment starting at index 19 and being 6
    // characters long, the text is 0 until 19, then the styled segment, then index 25 to the end.
    append(raw.substring(0, start))
    withStyle(SpanStyle(color = highlight)) { append(segment) }
    append(raw.substring(start + segment.length))
}
