package com.yy.myuko.shared.presentation.screen.skinstore

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.core.ui.foundation.util.parseHexColor
import com.yy.myuko.core.ui.foundation.widgets.rememberAsyncImagePainter
import com.yy.myuko.shared.Res
import com.yy.myuko.shared.domain.benefit.BenefitBadge
import com.yy.myuko.shared.domain.benefit.BenefitSku
import com.yy.myuko.shared.domain.danmaku.model.DanmakuSkin
import com.yy.myuko.shared.mall_sheet_header_art
import com.yy.myuko.shared.presentation.widget.SingleText

/** The dark ground the danmaku previews are drawn on. */
private val DanmakuTileBg = Color(0xFF1E1E24)

/** One halo layer behind a glyph: its colour and blur in dp; a [css] blur is a CSS text-shadow radius. */
data class Glow(val color: Color, val blurDp: Float, val css: Boolean = true)

/**
 * The footer of a danmaku card: owned ones read 使用中 (the equipped one) or 已拥有; the others
 * their buy label, else their badge, with the member-free mark.
 */
fun danmakuGridCardCopy(
    sku: BenefitSku,
    badge: BenefitBadge?,
    equipped: Boolean,
    buyOn: Boolean,
): DanmakuGridCardCopy =
    if (isOwnedBadge(badge)) {
        DanmakuGridCardCopy(null, false, if (equipped) "使用中" else "已拥有")
    } else {
        DanmakuGridCardCopy(
            benefitBuyButtonLabel(sku, badge, buyOn) ?: badge?.let(::badgeText),
            benefitMemberFree(sku, badge),
            null,
        )
    }

/**
 * A danmaku card of the store grid: the [preview] on a dark tile (a spinner over it while [busy]),
 * the name and the [footer]. Taps go to [onClick]; null leaves the card untappable.
 */
@Composable
fun DanmakuSkinGridCard(
    sku: BenefitSku,
    footer: DanmakuGridCardCopy,
    modifier: Modifier = Modifier,
    busy: Boolean = false,
    onClick: (() -> Unit)? = null,
    skin: DanmakuSkin? = null,
    preview: @Composable BoxScope.() -> Unit,
) {
    Column(
        modifier = modifier
            .clip(MyukoTheme.shapes.medium)
            .background(MyukoTheme.colorScheme.bgColorContainer)
            .clickable(enabled = onClick != null, role = Role.Button) { onClick?.invoke() },
        verticalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.extraSmall),
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(72.dp)
                .background(DanmakuTileBg),
            contentAlignment = Alignment.Center,
        ) {
            preview()
            if (busy) {
                CircularProgressIndicator(Modifier.size(20.dp), color = Color.White, strokeWidth = 2.dp)
            }
        }
        Column(
            modifier = Modifier.padding(
                start = MyukoTheme.paddings.small,
                end = MyukoTheme.paddings.small,
                bottom = MyukoTheme.paddings.small,
            ),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            SingleText(
                text = sku.displayName.ifBlank { skin?.name.orEmpty() },
                style = MyukoTheme.typography.bodySmall,
                fontWeight = FontWeight.Medium,
                overflow = TextOverflow.Ellipsis,
            )
            val owned = footer.ownedText
            if (owned != null) {
                SingleText(
                    text = owned,
                    style = MyukoTheme.typography.labelMedium,
                    color = MyukoTheme.colorScheme.textAndIconColorSecondary,
                )
            } else {
                StoreFigPriceRow(coinPrice = null, memberFree = footer.memberFree, freeLabel = footer.priceText)
            }
        }
    }
}

/**
 * The still preview of a danmaku skin: the [coverUrl] (else the skin's preview image) filling the
 * box, or, with neither, a sample line in the skin's text colour.
 */
@Composable
fun DanmakuSkinStaticPreview(
    skin: DanmakuSkin?,
    coverUrl: String,
    modifier: Modifier = Modifier,
    fill: Boolean = true,
) {
    val url = coverUrl.ifBlank { skin?.previewUrl.orEmpty() }
    val boxModifier = if (fill) modifier.fillMaxSize() else modifier
    Box(boxModifier, contentAlignment = Alignment.Center) {
        if (url.isNotBlank()) {
            Image(
                painter = rememberAsyncImagePainter(url, contentScale = ContentScale.Crop),
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize(),
            )
        } else {
            SingleText(
                text = "大家好！",
                style = MyukoTheme.typography.bodySmall,
                color = skin?.textColor?.let(::parseHexColor) ?: Color.White,
            )
        }
    }
}

/**
 * The exchange sheet of a danmaku skin: its [preview], name and note, the coin balance with an
 * entry to earn coins, then the VIP button (when [onOpenVip] is given and the user is no member)
 * and the pay button.
 */
@Composable
fun DanmakuExchangeSheet(
    sku: BenefitSku,
    coinBalance: Long?,
    isProcessing: Boolean,
    vipEnabled: Boolean,
    onExchange: () -> Unit,
    onOpenVip: (() -> Unit)?,
    onEarnCoins: () -> Unit,
    onDismiss: () -> Unit,
    preview: @Composable BoxScope.() -> Unit,
) {
    // Zero or negative prices are no price, which reads "免费领取".
    val coinPrice = sku.coinPrice?.takeIf { it > 0L }
    StoreFigSheet(
        benefitExchangeTitle(sku),
        Res.drawable.mall_sheet_header_art,
        onDismiss,
        {
            Row(
                modifier = Modifier.fillMaxWidth().padding(bottom = MyukoTheme.paddings.large),
                horizontalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.mediumLarge),
            ) {
                if (onOpenVip != null && !vipEnabled) {
                    StoreFigVipButton(onOpenVip, Modifier.weight(1f))
                }
                StoreFigPayButton(
                    coinPrice,
                    isProcessing,
                    !isProcessing,
                    onExchange,
                    Modifier.weight(1.6f),
                    if (coinPrice == null) "免费领取" else "兑换",
                )
            }
        },
        {
            Spacer(Modifier.height(MyukoTheme.paddings.extraLarge))
            Box(
                modifier = Modifier
                    .align(Alignment.CenterHorizontally)
                    .width(192.dp)
                    .height(72.dp)
                    .clip(MyukoTheme.shapes.medium)
                    .background(DanmakuTileBg),
                contentAlignment = Alignment.Center,
                content = preview,
            )
            SingleText(
                text = sku.displayName,
                modifier = Modifier.align(Alignment.CenterHorizontally).padding(top = MyukoTheme.paddings.large),
                color = MyukoTheme.colorScheme.textAndIconColorPrimary,
                fontWeight = FontWeight.Medium,
                style = MyukoTheme.typography.bodyLarge,
            )
            StoreFigInfoBox(benefitExchangeInfoText(sku), Modifier.padding(top = MyukoTheme.paddings.large))
            StoreFigBalanceRow(
                coinBalance,
                true,
                {
                    onDismiss()
                    onEarnCoins()
                },
                Modifier.padding(vertical = MyukoTheme.paddings.small),
            )
        },
    )
}
