/*
 * Maps a membership level's color tokens into Compose colors. It also provides remembered
 * composable accessors and a shared dark-card background. Data flows from a MembershipLevel's
 * light or dark MemberColorTokens, chosen by whether the resolved theme mode is dark, through
 * toMemberColors, which parses each hex string into a MemberColors value. The remember calls are
 * keyed on both the level and the dark flag, so switching theme or level maps the tokens again.
 * MemberColors compares by value across all ten fields, the three color lists included.
 */
package com.yy.myuko.shared.presentation.membership.theme

import androidx.compose.foundation.background
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Immutable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

import com.yy.myuko.core.ui.foundation.theme.ActualDarkMode
import com.yy.myuko.core.ui.foundation.theme.MyukoColorScheme
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.core.ui.foundation.theme.black
import com.yy.myuko.core.ui.foundation.theme.LocalDarkMode
import com.yy.myuko.core.ui.foundation.theme.toActualDarkMode
import com.yy.myuko.core.ui.foundation.util.parseHexColor
import com.yy.myuko.shared.domain.membership.model.MemberColorTokens
import com.yy.myuko.shared.domain.membership.model.MembershipLevel
import com.yy.myuko.shared.presentation.membership.LocalMembershipCatalog

/**
 * 会员页强调色：由运行期 token 映射。
 * 副文字 = [labelBg] α 0.6。
 */
@Immutable
class MemberColors(
    val buttonBg: Color,
    val buttonText: Color,
    val buttonText2: Color,
    val page: Color,
    val textButtonPrimary: Color,
    val textButtonSecondary: Color,
    val labelBg: Color,
    val textIcon: List<Color>,
    val buttonIconLabelBorder: List<Color>,
    val borderContainerBg: List<Color>,
) {
    /**
     * Compares every field by value, using list equality for the three color lists, so two
     * instances parsed from identical tokens are equal even though they are separate objects.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is MemberColors) return false
        return buttonBg == other.buttonBg &&
            buttonText == other.buttonText &&
            buttonText2 == other.buttonText2 &&
            page == other.page &&
            textButtonPrimary == other.textButtonPrimary &&
            textButtonSecondary == other.textButtonSecondary &&
            labelBg == other.labelBg &&
            textIcon == other.textIcon &&
            buttonIconLabelBorder == other.buttonIconLabelBorder &&
            borderContainerBg == other.borderContainerBg
    }

    /**
     * Mixes the same ten fields that equals checks, with the usual 31 multiplier, so equal
     * instances always hash alike. A new field must be added to equals, hashCode and toString
     * together.
     */
    override fun hashCode(): Int {
        var result = buttonBg.hashCode()
        result = 31 * result + buttonText.hashCode()
        result = 31 * result + buttonText2.hashCode()
        result = 31 * result + page.hashCode()
        result = 31 * result + textButtonPrimary.hashCode()
        result = 31 * result + textButtonSecondary.hashCode()
        result = 31 * result + labelBg.hashCode()
        result = 31 * result + textIcon.hashCode()
        result = 31 * result + buttonIconLabelBorder.hashCode()
        result = 31 * result + borderContainerBg.hashCode()
        return result
    }

    override fun toString(): String =
        "MemberColors(" +
            "buttonBg=$buttonBg, buttonText=$buttonText, buttonText2=$buttonText2, " +
            "page=$page, textButtonPrimary=$textButtonPrimary, textButtonSecondary=$textButtonSecondary, " +
            "labelBg=$labelBg, textIcon=$textIcon, buttonIconLabelBorder=$buttonIconLabelBorder, " +
            "borderContainerBg=$borderContainerBg)"
}

/**
 * 暗色容器上的主文字色。
 */
val MemberColors.onDarkCardPrimary: Color
    get() = labelBg

/**
 * 暗色容器上的副文字色：主文字 α 0.6 降级。
 */
val MemberColors.onDarkCardSecondary: Color
    get() = labelBg.copy(alpha = 0.6f)

/**
 * 会员页共用暗色卡背景：横向黑底渐变叠加会员配色横向渐变。
 */
fun Modifier.memberDarkCardBackground(colors: MemberColors): Modifier = this
    .background(
        Brush.horizontalGradient(
            0f to MyukoColorScheme.black,
            0.5f to MyukoColorScheme.black,
            0.9f to colors.page,
            1.0f to MyukoColorScheme.black,
        ),
    )
    .background(
        Brush.horizontalGradient(
            listOf(
                colors.textButtonPrimary.copy(alpha = 0.2f),
                colors.page.copy(alpha = 0.2f),
            ),
        ),
    )

/**
 * 入口卡配色：取 catalog 中首个 paid level 的配色；取不到则返回 null。
 */
@Composable
internal fun rememberEntryMemberColors(): MemberColors? {
    // A null catalog, or a catalog with no paid levels, gives a null paidFirst and therefore null
    // colors.
    val catalog = LocalMembershipCatalog.current
    // Keyed on the catalog, so the paid-level lookup runs again only when a different catalog
    // instance is provided.
    val paidFirst = remember(catalog) {
        catalog?.paidLevels()?.firstOrNull()
    }
    // Delegates so the light/dark choice and the hex parsing live in one place. The result still
    // follows theme changes while paidFirst stays the same.
    return rememberMemberColorsOrNull(paidFirst)
}

/**
 * 按当前亮/暗模式取 [MembershipLevel] 配色并映射为视觉 token。
 */
@Composable
fun MembershipLevel.rememberMemberColors(): MemberColors {
    val themeMode = LocalDarkMode.current.value
    // Only a resolved mode of Dark selects the dark tokens; every other resolved mode uses the
    // light set.
    val isDark = themeMode.toActualDarkMode() == ActualDarkMode.Dark
    // Both keys matter: without isDark, a theme switch would keep returning colors parsed from the
    // old token set.
    return remember(this, isDark) {
        // The colors receiver is the level's token pair. This block runs only when the level or
        // isDark key changes.
        val tokens = colors.run { if (isDark) dark else light }
        tokens.toMemberColors()
    }
}

/** [rememberMemberColors] 的可空版本；[level] 为 null 时返回 null。 */
@Composable
fun rememberMemberColorsOrNull(level: MembershipLevel?): MemberColors? {
    val themeMode = LocalDarkMode.current.value
    val isDark = themeMode.toActualDarkMode() == ActualDarkMode.Dark
    return remember(level, isDark) {
        // Each safe call stops at null, so a null level, or a level without colors, skips parsing
        // and returns null.
        level?.colors?.run { if (isDark) dark else light }?.toMemberColors()
    }
}

/**
 * [MemberColorTokens] → 视觉消费用 [MemberColors]：逐项解析十六进制颜色。
 */
fun MemberColorTokens.toMemberColors(): MemberColors = MemberColors(
    buttonBg = buttonBg.parseHexColor(),
    buttonText = buttonText.parseHexColor(),
    buttonText2 = buttonText2.parseHexColor(),
    page = page.parseHexColor(),
    textButtonPrimary = textButtonPrimary.parseHexColor(),
    textButtonSecondary = textButtonSecondary.parseHexColor(),
    labelBg = labelBg.parseHexColor(),
    textIcon = textIcon.map { it.parseHexColor() },
    buttonIconLabelBorder = buttonIconLabelBorder.map { it.parseHexColor() },
    borderContainerBg = borderContainerBg.map { it.parseHexColor() },
)

private fun String.parseHexColor(): Color = parseHexColor(this) ?: Color.Unspecified
