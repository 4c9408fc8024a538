package com.yy.myuko.core.ui.foundation.theme

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

/**
 * Fallback for reads outside MyukoTheme. Because this is a static local, providing a new scheme
 * recomposes the whole subtree.
 */
val LocalColorScheme: ProvidableCompositionLocal<MyukoColorScheme> = staticCompositionLocalOf { lightColorScheme() }

/**
 * Brand tints replace the brand's alpha rather than multiply it. The suffix is not the alpha:
 * brandColor70 is the brand RGB at 0.56.
 */
fun darkColorScheme(brand: Color = MyukoColorScheme.brand): MyukoColorScheme = MyukoColorScheme(
    brandColor = brand,
    brandColor70 = brand.copy(alpha = 0.56f),
    brandColor50 = brand.copy(alpha = 0.36f),
    brandColor40 = brand.copy(alpha = 0.26f),
    brandColor30 = brand.copy(alpha = 0.16f),
    errorColor = MyukoColorScheme.error_a86,
    successColor = MyukoColorScheme.success_a86,
    warningColor = MyukoColorScheme.warning_a86,
    collectColor = MyukoColorScheme.collect_a86,
    brandOnColor = MyukoColorScheme.black,
    brandOnColor40 = MyukoColorScheme.white_a6,
    brandContainerColor = MyukoColorScheme.white_a16,
    brandOnContainerColor = MyukoColorScheme.white_a8,
    overlayColor = MyukoColorScheme.black_a56,
    toastSurfaceColor = ToastDark,
    lineColor = MyukoColorScheme.white_a6,
    lightLineColor = MyukoColorScheme.white_a16,
    textColor = MyukoColorScheme.white,
    textColor70 = MyukoColorScheme.white_a66,
    textColor60 = MyukoColorScheme.white_a46,
    textColor40 = MyukoColorScheme.white_a26,
    iconColor = MyukoColorScheme.white,
    backerColor = MyukoColorScheme.white,
    surfaceContainerColor = MyukoColorScheme.white_a26,
    brandContainerColor80 = brand.copy(alpha = 0.86f),
    brandOnContainerColor80 = readableBrandOnDark(brand),
    dialogDividerColor = MyukoColorScheme.white_a8
)

/**
 * Differs from the dark scheme in brandOnColor (white), container colors, and
 * brandContainerColor80, which here is the opaque brand.
 */
fun lightColorScheme(brand: Color = MyukoColorScheme.brand): MyukoColorScheme = MyukoColorScheme(
    brandColor = brand,
    brandColor70 = brand.copy(alpha = 0.56f),
    brandColor50 = brand.copy(alpha = 0.36f),
    brandColor40 = brand.copy(alpha = 0.26f),
    brandColor30 = brand.copy(alpha = 0.16f),
    errorColor = MyukoColorScheme.error,
    successColor = MyukoColorScheme.success,
    warningColor = MyukoColorScheme.warning,
    collectColor = MyukoColorScheme.collect,
    brandOnColor = MyukoColorScheme.white,
    brandOnColor40 = MyukoColorScheme.black_a6,
    brandContainerColor = MyukoColorScheme.white,
    brandOnContainerColor = MyukoColorScheme.black_a4,
    overlayColor = MyukoColorScheme.black_a56,
    toastSurfaceColor = ToastLight,
    lineColor = MyukoColorScheme.black_a6,
    lightLineColor = MyukoColorScheme.black_a16,
    textColor = MyukoColorScheme.black,
    textColor70 = MyukoColorScheme.black_a66,
    textColor60 = MyukoColorScheme.black_a46,
    textColor40 = MyukoColorScheme.black_a26,
    iconColor = MyukoColorScheme.white,
    backerColor = MyukoColorScheme.white,
    surfaceContainerColor = MyukoColorScheme.white_a56,
    brandContainerColor80 = brand,
    brandOnContainerColor80 = readableBrandOnLight(brand),
    dialogDividerColor = DialogDividerLight
)

/**
 * ARGB; 0xE6 alpha is 230/255, about 90% opaque.
 */
private val ToastLight = Color(0xE6101010)
private val ToastDark = Color(0xE62A2A2A)
private val DialogDividerLight = Color(0xFFEBEBEB)
