/*
 * Supplies the building blocks of a benefit card: a wrapper that pins font scale to 1, a gold-coin
 * amount row, a denomination pair taken from a BenefitSku, and a colour theme picked from the
 * SKU's key. benefitCardTheme trims and lowercases benefitKey, then tests prefixes in a fixed
 * order, so the earliest match wins; quality keys are further split by isQuality4kSku. Each theme
 * is a lazy val, built by cardTheme on first use and reused after that.
 */
package com.yy.myuko.shared.presentation.screen.skinstore

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.shared.Res
import com.yy.myuko.shared.domain.benefit.BenefitSku
import com.yy.myuko.shared.icon_gold_coin
import com.yy.myuko.shared.presentation.widget.SingleText
import kotlin.Pair
import org.jetbrains.compose.resources.painterResource

/** 保持当前像素密度，但把字体缩放固定为 1，不跟随系统字号 */
@Composable
internal fun FixedFontScale(content: @Composable () -> Unit) {
    // Only fontScale is replaced; the pixel density is kept, so dp sizes stay the same while sp
    // text no longer follows the system font size.
    val density = LocalDensity.current
    CompositionLocalProvider(
        LocalDensity provides Density(density.density, 1f),
        content = content,
    )
}

/** 金币面额标 */
@Composable
internal fun StoreCoinAmount(
    text: String,
    color: Color,
    style: TextStyle,
    iconSize: Dp,
    modifier: Modifier = Modifier,
    subText: String? = null,
) {
    // Icon, amount and optional subText sit in one row with 4.dp gaps, centred vertically.
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A null contentDescription lets screen readers skip the coin, leaving the amount text to
        // carry the meaning.
        Image(
            painter = painterResource(Res.drawable.icon_gold_coin),
            contentDescription = null,
            modifier = Modifier.size(iconSize),
        )
        SingleText(
            text = text,
            color = color,
            fontWeight = FontWeight.Bold,
            style = style,
        )
        // Only null hides the subText; an empty string still adds a text slot. The subText uses
        // labelLarge at 80% of the main colour's alpha, not the caller's style.
        if (subText != null) {
            SingleText(
                text = subText,
                color = color.copy(alpha = 0.8f),
                fontWeight = FontWeight.Medium,
                style = MyukoTheme.typography.labelLarge,
            )
        }
    }
}

private val StoreVipGoldLight = Color(0xFFFBE6C2)
private val StoreVipGoldDeep = Color(0xFFF2C27C)
private val StoreVipInk = Color(0xFF6B3D06)
private val StoreVipNoteStart = Color(0xFFFFF6E6)
private val StoreVipNoteEnd = Color(0xFFFFEFD6)

/** 面额：优先取发放数量与单位，否则按天计的有效期；都没有时返回 null */
internal fun benefitCardDenomination(sku: BenefitSku): Pair<String, String>? {
    // A positive grantValue wins; zero, negative or null falls through to the validity check. For
    // example, grantValue 30 gives ("30", benefitUnitText(unit)).
    sku.grantValue?.takeIf { it > 0L }?.let {
        return it.toString() to benefitUnitText(sku.unit)
    }
    val days = sku.validityDays
    // validityType is matched case-insensitively, so "DAYS" with validityDays 7 gives ("7", "天").
    // Zero or null days returns null.
    if (sku.validityType?.lowercase() == "days" && days != null && days > 0) {
        return days.toString() to "天"
    }
    return null
}

/**
 * NoAdTheme uses the same colours as DefaultTheme and differs only in its icon.
 */
private val NoAdTheme by lazy {
    cardTheme(0xFF0A4FC4, 0xFF0083FF, 0xFF4DB4FF, Color(0x470083FF), CardIcons.NoAd)
}

private val QualityTheme by lazy {
    // QualityTheme and Quality1080Theme share colours and light ink and differ only in the K4
    // versus HD icon.
    cardTheme(0xFF171C38, 0xFF2C386A, 0xFF4D63A6, Color(0x4D1E285A), CardIcons.K4, Color(0xFFE6ECFF))
}

private val Quality1080Theme by lazy {
    cardTheme(0xFF171C38, 0xFF2C386A, 0xFF4D63A6, Color(0x4D1E285A), CardIcons.HD, Color(0xFFE6ECFF))
}

private val WatchTheme by lazy {
    cardTheme(0xFF1C1814, 0xFF3A2E22, 0xFF6E5536, Color(0x523C280F), CardIcons.Crown, Color(0xFFF6DDB0))
}

private val DownloadTheme by lazy {
    cardTheme(0xFF03705F, 0xFF11A287, 0xFF4CD3B1, Color(0x4211A287), CardIcons.Down)
}

private val CastTheme by lazy {
    cardTheme(0xFFDE5A0A, 0xFFFF8A1F, 0xFFFFB851, Color(0x42FF7A00), CardIcons.Cast)
}

private val PcTheme by lazy {
    cardTheme(0xFF0B568F, 0xFF1A86CC, 0xFF5AC6EF, Color(0x421A86CC), CardIcons.Pc)
}

private val SigninTheme by lazy {
    cardTheme(0xFF4237CF, 0xFF6A61F5, 0xFF9C96FF, Color(0x426A61F5), CardIcons.Calendar)
}

private val DefaultTheme by lazy {
    cardTheme(0xFF0A4FC4, 0xFF0083FF, 0xFF4DB4FF, Color(0x470083FF), CardIcons.Gift)
}

/**
 * The three ARGB longs become gradient stops in the given order. Ink is white unless a theme
 * passes its own colour.
 */
private fun cardTheme(
    stop1: Long,
    stop2: Long,
    stop3: Long,
    shadow: Color,
    icon: ImageVector,
    ink: Color = Color.White,
) = BenefitCardTheme(listOf(Color(stop1), Color(stop2), Color(stop3)), shadow, ink, icon)

/** 按 key 与名称判断是否为 4K（超清）档 */
fun isQuality4kSku(sku: BenefitSku): Boolean {
    // Key and display name are joined with a space, so a match in either counts. For example, key
    // "quality.hd" with name "超清 4K" becomes "quality.hd 超清 4k", which contains "4k", so the
    // result is true.
    val key = "${sku.benefitKey} ${sku.displayName}".lowercase()
    return key.contains("4k") || key.contains("2160") || key.contains("uhd")
}

internal fun benefitCardTheme(sku: BenefitSku): BenefitCardTheme {
    val key = sku.benefitKey.trim().lowercase()
    // Order matters here. For example, "vip.noad" contains "noad", so the first branch returns
    // NoAdTheme, not WatchTheme.
    return when {
        key.startsWith("ad.") || key.contains("noad") -> NoAdTheme
        // The 4K test reads the untrimmed benefitKey and displayName, not the trimmed key used for
        // the prefix checks.
        key.startsWith("quality.") -> if (isQuality4kSku(sku)) QualityTheme else Quality1080Theme
        key.startsWith("vip.") || key.startsWith("watch.") -> WatchTheme
        key.startsWith("download.") || key.startsWith("cache.") -> DownloadTheme
        key.startsWith("cast.") -> CastTheme
        key.startsWith("pc.") -> PcTheme
        key.startsWith("signin.") -> SigninTheme
        else -> DefaultTheme
    }
}
