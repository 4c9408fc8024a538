/*
 * Builds the two MyukoColorScheme variants from one brand color. Both derive the same brand ladder
 * by replacing the brand's alpha. They differ in page backgrounds and status colors, and in
 * whether text, icons, strokes and borders use white or black at varying alpha.
 */
package com.yy.myuko.core.ui.foundation.theme

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

/**
 * The light scheme is the fallback when no MyukoTheme above the reader has provided one.
 */
val LocalColorScheme: ProvidableCompositionLocal<MyukoColorScheme> = staticCompositionLocalOf { lightColorScheme() }

/**
 * copy(alpha = ...) replaces the alpha rather than multiplying it: an opaque brand gives active
 * 0.56, border 0.36, disabled 0.26 and container 0.16, and a half-transparent brand gives the same
 * values. Brand text goes through readableBrandOnDark, and the lighter brand text keeps 0.86
 * alpha.
 */
fun darkColorScheme(brand: Color = MyukoColorScheme.brand): MyukoColorScheme = MyukoColorScheme(
    brandColor = brand,
    brandColorActive = brand.copy(alpha = 0.56f),
    brandColorBorder = brand.copy(alpha = 0.36f),
    brandColorDisabled = brand.copy(alpha = 0.26f),
    brandColorContainer = brand.copy(alpha = 0.16f),
    errorColor = MyukoColorScheme.error_a86,
    successColor = MyukoColorScheme.success_a86,
    warningColor = MyukoColorScheme.warning_a86,
    collectColor = MyukoColorScheme.collect_a86,
    bgColorPage = Color(0xFF121212),
    bgColorSecondaryPage = Color(0xFF1E1E1E),
    bgColorContainer = MyukoColorScheme.white_a16,
    bgColorSecondaryContainer = MyukoColorScheme.white_a26,
    bgColorMask = MyukoColorScheme.black_a56,
    bgColorToast = ToastDark,
    componentStroke = MyukoColorScheme.white_a6,
    componentBorder = MyukoColorScheme.white_a16,
    textAndIconColorPrimary = MyukoColorScheme.white,
    textAndIconColorSecondary = MyukoColorScheme.white_a66,
    textAndIconColorAverage = MyukoColorScheme.white_a46,
    textAndIconColorDisabled = MyukoColorScheme.white_a26,
    textAndIconColorAnti = MyukoColorScheme.black,
    textAndIconColorToast = MyukoColorScheme.white,
    textAndIconColorBg = MyukoColorScheme.white,
    textAndIconColorBrand = readableBrandOnDark(brand),
    textAndIconColorBrandLight = brand.copy(alpha = 0.86f),
    dialogDivider = MyukoColorScheme.white_a8
)

/**
 * Uses the same brand ladder as the dark scheme, but the lighter brand text is the unchanged brand
 * and brand text goes through readableBrandOnLight; status colors use their base values instead of
 * the a86 variants.
 */
fun lightColorScheme(brand: Color = MyukoColorScheme.brand): MyukoColorScheme = MyukoColorScheme(
    brandColor = brand,
    brandColorActive = brand.copy(alpha = 0.56f),
    brandColorBorder = brand.copy(alpha = 0.36f),
    brandColorDisabled = brand.copy(alpha = 0.26f),
    brandColorContainer = brand.copy(alpha = 0.16f),
    errorColor = MyukoColorScheme.error,
    successColor = MyukoColorScheme.success,
    warningColor = MyukoColorScheme.warning,
    collectColor = MyukoColorScheme.collect,
    bgColorPage = MyukoColorScheme.white,
    bgColorSecondaryPage = Color(0xFFF5F5F5),
    bgColorContainer = MyukoColorScheme.white,
    bgColorSecondaryContainer = MyukoColorScheme.white_a56,
    bgColorMask = MyukoColorScheme.black_a56,
    bgColorToast = ToastLight,
    componentStroke = MyukoColorScheme.black_a6,
    componentBorder = MyukoColorScheme.black_a16,
    textAndIconColorPrimary = MyukoColorScheme.black,
    textAndIconColorSecondary = MyukoColorScheme.black_a66,
    textAndIconColorAverage = MyukoColorScheme.black_a46,
    textAndIconColorDisabled = MyukoColorScheme.black_a26,
    textAndIconColorAnti = MyukoColorScheme.white,
    textAndIconColorToast = MyukoColorScheme.white,
    textAndIconColorBg = MyukoColorScheme.white,
    textAndIconColorBrand = readableBrandOnLight(brand),
    textAndIconColorBrandLight = brand,
    dialogDivider = DialogDividerLight
)

/**
 * Alpha byte 0xE6 is 230 of 255, so both toast backgrounds are about 90% opaque.
 */
private val ToastLight = Color(0xE6101010)
private val ToastDark = Color(0xE62A2A2A)
private val DialogDividerLight = Color(0xFFEBEBEB)
