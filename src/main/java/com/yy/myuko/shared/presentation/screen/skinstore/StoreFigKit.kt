/*
 * Supplies the store's shared visual kit: a classifier from SKU to card kind, a token object of
 * sizes and per-kind colours, and composables for price lines, badges, sheets, buttons, info
 * boxes, balance rows and a close button. storeFigCardKind feeds StoreFigTokens.cardColors and
 * cardGradient, which map each kind to a gradient, an icon plate and an ink colour. The pay and
 * VIP buttons both draw through one private StoreFigButton, which owns the pill shape, the dimmed
 * disabled look and the spinner. StoreFigSheet puts the title and close button over the header
 * art, then the caller's content above the caller's action row.
 */
package com.yy.myuko.shared.presentation.screen.skinstore

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.yy.myuko.core.ui.foundation.theme.ActualDarkMode
import com.yy.myuko.core.ui.foundation.theme.LocalActualDarkMode
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.core.ui.foundation.theme.top
import com.yy.myuko.core.ui.foundation.widgets.MyukoModalBottomSheet
import com.yy.myuko.shared.domain.benefit.BenefitSku
import com.yy.myuko.shared.presentation.widget.SingleText
import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.painterResource

/** The kinds of benefit card the store draws, each with its own art and colors. */
enum class StoreFigCardKind { NoAd, Hd4k, Svip, Download, Cast, CacheExpand, ReSign, Other }

/**
 * The card kind of a SKU, read from its benefit key the way [benefitCardTheme] reads it; a key
 * no branch knows is [StoreFigCardKind.Other].
 */
fun storeFigCardKind(sku: BenefitSku): StoreFigCardKind {
    // The key is normalised first, so " Quality.HD " and "quality.hd" get the same kind.
    val key = sku.benefitKey.trim().lowercase()
    // Branches are tried in order and the first match wins; the "noad" substring test runs before
    // any other prefix, so "vip.noad" is NoAd, not Svip.
    return when {
        key.startsWith("ad.") || key.contains("noad") -> StoreFigCardKind.NoAd
        key.startsWith("quality.") -> StoreFigCardKind.Hd4k
        // Keys starting with "vip." and keys starting with "watch." share the Svip look.
        key.startsWith("vip.") || key.startsWith("watch.") -> StoreFigCardKind.Svip
        key.startsWith("download.") -> StoreFigCardKind.Download
        key.startsWith("cache.") -> StoreFigCardKind.CacheExpand
        key.startsWith("cast.") -> StoreFigCardKind.Cast
        key.startsWith("signin.") -> StoreFigCardKind.ReSign
        else -> StoreFigCardKind.Other
    }
}

/** Sizes and colors shared by the store's pages, cards and sheets. */
object StoreFigTokens {
    /**
     * Fixed dp sizes that do not depend on the theme; the card art is square at 64 dp.
     */
    val cardFaceHeight: Dp = 96.dp
    val cardArtWidth: Dp = 64.dp
    val cardArtHeight: Dp = 64.dp
    val gridColumnGap: Dp = 10.dp
    val gridRowGap: Dp = 10.dp

    /** The card colors of each kind: gradient start and end, the icon plate, the ink. */
    fun cardColors(kind: StoreFigCardKind): StoreFigCardColors = when (kind) {
        // The when covers every kind with no else branch, so a new enum value needs a branch here.
        // Other borrows NoAd's blue, and Download shares CacheExpand's green.
        StoreFigCardKind.NoAd, StoreFigCardKind.Other ->
            StoreFigCardColors(Color(0xFF0A4FC4), Color(0xFF0083FF), Color(0xFF4DB4FF), Color.White)
        StoreFigCardKind.Hd4k ->
            StoreFigCardColors(Color(0xFF171C38), Color(0xFF2C386A), Color(0xFF4D63A6), Color(0xFFE6ECFF))
        StoreFigCardKind.Svip ->
            StoreFigCardColors(Color(0xFF1C1814), Color(0xFF3A2E22), Color(0xFF6E5536), Color(0xFFF6DDB0))
        StoreFigCardKind.Download, StoreFigCardKind.CacheExpand ->
            StoreFigCardColors(Color(0xFF03705F), Color(0xFF11A287), Color(0xFF4CD3B1), Color.White)
        StoreFigCardKind.Cast ->
            StoreFigCardColors(Color(0xFFDE5A0A), Color(0xFFFF8A1F), Color(0xFFFFB851), Color.White)
        StoreFigCardKind.ReSign ->
            StoreFigCardColors(Color(0xFF4237CF), Color(0xFF6A61F5), Color(0xFF9C96FF), Color.White)
    }

    /**
     * Uses only the start and end colours; without offsets, linearGradient runs from the top-left
     * to the bottom-right of the drawn area.
     */
    fun cardGradient(kind: StoreFigCardKind): Brush =
        cardColors(kind).let { Brush.linearGradient(listOf(it.start, it.end)) }

    val isDark: Boolean
        @JvmName("isDarkNow")
        @Composable @ReadOnlyComposable get() = LocalActualDarkMode.current == ActualDarkMode.Dark

    /**
     * The function form returns the same value as the property.
     */
    @Composable
    @ReadOnlyComposable
    fun isDark(): Boolean = isDark

    /**
     * The brand colour at 12% alpha, so the selected pill tint follows the theme's brand colour.
     */
    @Composable
    @ReadOnlyComposable
    fun pillSelectedBg(): Color = MyukoTheme.colorScheme.brandColor.copy(alpha = 0.12f)

    @Composable
    @ReadOnlyComposable
    fun infoBoxColor(): Color = MyukoTheme.colorScheme.bgColorSecondaryContainer

    @Composable
    @ReadOnlyComposable
    fun panelColor(): Color = MyukoTheme.colorScheme.bgColorContainer

    /**
     * The top colour switches with dark mode and fades into the theme's page background.
     */
    @Composable
    @ReadOnlyComposable
    fun pageGradient(): Brush = Brush.verticalGradient(
        listOf(
            if (isDark) Color(0xFF1F3560) else Color(0xFFD5E9FF),
            MyukoTheme.colorScheme.bgColorPage,
        ),
    )
}

/** The price line of a card: the coin price, a member-free mark, or the free label, then the validity [suffix]. */
@Composable
fun StoreFigPriceRow(
    coinPrice: Long?,
    memberFree: Boolean,
    freeLabel: String? = null,
    modifier: Modifier = Modifier,
    suffix: String? = null,
) {
    // Each part is drawn only when present, in the fixed order price, free label, member mark,
    // suffix. With coinPrice 5, memberFree false and suffix "7天", the row reads "5 金币" then "7天";
    // with every argument null or false, the row is empty.
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.extraSmall),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (coinPrice != null) {
            SingleText(
                text = "$coinPrice 金币",
                style = MyukoTheme.typography.labelMedium,
                fontWeight = FontWeight.SemiBold,
                color = MyukoTheme.colorScheme.brandColor,
            )
        }
        if (freeLabel != null) {
            SingleText(
                text = freeLabel,
                style = MyukoTheme.typography.labelMedium,
                fontWeight = FontWeight.SemiBold,
                color = MyukoTheme.colorScheme.brandColor,
            )
        }
        if (memberFree) {
            StoreFigBadge(text = "会员免费")
        }
        if (suffix != null) {
            SingleText(
                text = suffix,
                style = MyukoTheme.typography.labelSmall,
                color = MyukoTheme.colorScheme.textAndIconColorSecondary,
            )
        }
    }
}

/** A small rounded label, as the "已有 N" mark on a card. */
@Composable
fun StoreFigBadge(text: String, modifier: Modifier = Modifier) {
    // A translucent black plate with only the top-end and bottom-start corners rounded.
    SingleText(
        text = text,
        style = MyukoTheme.typography.labelSmall,
        color = Color.White,
        modifier = modifier
            .background(Color(0x66000000), RoundedCornerShape(topEnd = 12.dp, bottomStart = 8.dp))
            .padding(horizontal = MyukoTheme.paddings.small, vertical = 2.dp),
    )
}

/** The store's bottom sheet: header art, a title, the [content], then the [action] row. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun StoreFigSheet(
    title: String,
    headerArt: DrawableResource,
    onDismiss: () -> Unit,
    action: @Composable () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    // skipPartiallyExpanded makes the sheet open fully; with no drag handle, the header close
    // button calls the same onDismiss as onDismissRequest.
    MyukoModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        shape = MyukoTheme.shapes.medium.top(),
        dragHandle = null,
    ) {
        // The title row is stacked over the header art in one Box, so the title sits on the art
        // and not below it.
        Box(Modifier.fillMaxWidth()) {
            Image(
                painter = painterResource(headerArt),
                contentDescription = null,
                contentScale = ContentScale.FillWidth,
                modifier = Modifier.fillMaxWidth(),
            )
            Row(
                modifier = Modifier.fillMaxWidth().padding(MyukoTheme.paddings.huge),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                SingleText(
                    text = title,
                    style = MyukoTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold,
                    color = MyukoTheme.colorScheme.textAndIconColorPrimary,
                    modifier = Modifier.weight(1f),
                )
                StoreFigCloseButton(onClose = onDismiss)
            }
        }
        // Content comes before action, so the action row always ends the sheet's column.
        Column(Modifier.fillMaxWidth().padding(horizontal = MyukoTheme.paddings.huge)) {
            content()
            action()
        }
    }
}

/** The button that opens the VIP centre. */
@Composable
fun StoreFigVipButton(onClick: () -> Unit, modifier: Modifier = Modifier) {
    // Always enabled, with a fixed dark-gold gradient that does not follow the theme.
    StoreFigButton(
        text = "开通会员",
        background = Brush.linearGradient(listOf(Color(0xFF3A2E22), Color(0xFF1C1814))),
        textColor = Color(0xFFF6DDB0),
        enabled = true,
        onClick = onClick,
        modifier = modifier,
    )
}

/** The coin pay button: [label] and the coin amount, or a spinner while [isProcessing]. */
@Composable
fun StoreFigPayButton(
    coinAmount: Long?,
    isProcessing: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    label: String = "兑换",
) {
    // Label "兑换" with coinAmount 30 gives "兑换 · 30 金币"; a null amount leaves the label alone.
    val text = if (coinAmount != null) "$label · $coinAmount 金币" else label
    // Clicks are blocked while processing even if the caller passes enabled as true.
    StoreFigButton(
        text = text,
        background = Brush.linearGradient(
            listOf(MyukoTheme.colorScheme.brandColor, MyukoTheme.colorScheme.brandColorActive),
        ),
        textColor = MyukoTheme.colorScheme.textAndIconColorAnti,
        enabled = enabled && !isProcessing,
        onClick = onClick,
        modifier = modifier,
        isProcessing = isProcessing,
    )
}

@Composable
private fun StoreFigButton(
    text: String,
    background: Brush,
    textColor: Color,
    enabled: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    isProcessing: Boolean = false,
) {
    // Alpha stays at 1 while processing, so the button looks active behind the spinner even though
    // clicks are off; a disabled button that is not processing draws at half alpha.
    Box(
        modifier = modifier
            .height(44.dp)
            .clip(CircleShape)
            .background(background, alpha = if (enabled || isProcessing) 1f else 0.5f)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // The spinner replaces the text and takes the text colour, so it stays visible on either
        // gradient.
        if (isProcessing) {
            CircularProgressIndicator(Modifier.size(20.dp), color = textColor, strokeWidth = 2.dp)
        } else {
            SingleText(
                text = text,
                style = MyukoTheme.typography.labelLarge,
                fontWeight = FontWeight.SemiBold,
                color = textColor,
            )
        }
    }
}

/** A tinted box with a line of explanation. */
@Composable
fun StoreFigInfoBox(text: String, modifier: Modifier = Modifier) {
    Box(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(StoreFigTokens.infoBoxColor())
            .padding(MyukoTheme.paddings.large),
    ) {
        // Int.MAX_VALUE lines with softWrap let long text wrap as far as it needs instead of being
        // cut to one line.
        SingleText(
            text = text,
            style = MyukoTheme.typography.bodySmall,
            color = MyukoTheme.colorScheme.textAndIconColorSecondary,
            maxLines = Int.MAX_VALUE,
            softWrap = true,
        )
    }
}

/** The coin balance, with an entry to earn more coins when [showEth]. */
@Composable
fun StoreFigBalanceRow(
    coinBalance: Long?,
    showEth: Boolean,
    onGetEth: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier.fillMaxWidth().heightIn(min = 32.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A null balance shows as "金币余额：--" until it is read; a balance of 120 shows as
        // "金币余额：120".
        SingleText(
            text = "金币余额：${coinBalance ?: "--"}",
            style = MyukoTheme.typography.bodySmall,
            color = MyukoTheme.colorScheme.textAndIconColorSecondary,
            modifier = Modifier.weight(1f),
        )
        // When showEth is false, no earn entry is drawn and onGetEth is never reachable.
        if (showEth) {
            SingleText(
                text = "去赚金币",
                style = MyukoTheme.typography.bodySmall,
                color = MyukoTheme.colorScheme.brandColor,
                modifier = Modifier.clickable(role = Role.Button, onClick = onGetEth),
            )
        }
    }
}

/** A round close button. */
@Composable
fun StoreFigCloseButton(
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
    color: Color = MyukoTheme.colorScheme.textAndIconColorSecondary,
    size: Dp = 24.dp,
) {
    // The clip comes before clickable, so the touch feedback is round; the content description
    // labels the icon for accessibility.
    Icon(
        imageVector = Icons.Filled.Close,
        contentDescription = "关闭",
        tint = color,
        modifier = modifier
            .size(size)
            .clip(CircleShape)
            .clickable(role = Role.Button, onClick = onClose),
    )
}
