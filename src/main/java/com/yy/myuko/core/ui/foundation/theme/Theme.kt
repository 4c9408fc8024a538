/*
 * Turns the stored dark-mode choice into the mode in effect, defines the spacing scale, and builds
 * a Material 3 type scale tinted with the scheme's primary text color. MyukoTheme reads the
 * current colors, type, shapes, paddings and motion from composition locals. Its getters only
 * read, so values come from whichever providers sit above the caller in the tree.
 */
package com.yy.myuko.core.ui.foundation.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Immutable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Dark mode the user chose; System follows the system setting. */
enum class DarkMode { System, Light, Dark }

/** Dark mode in effect after System is resolved. */
enum class ActualDarkMode { Light, Dark }

/**
 * Composable because System resolves through isSystemInDarkTheme, so this can only be called from
 * composition.
 */
@Composable
fun DarkMode.toActualDarkMode(): ActualDarkMode = when (this) {
    // System is the only case that depends on the device; Light and Dark map one to one.
    DarkMode.System -> if (isSystemInDarkTheme()) ActualDarkMode.Dark else ActualDarkMode.Light
    DarkMode.Light -> ActualDarkMode.Light
    DarkMode.Dark -> ActualDarkMode.Dark
}

/**
 * 间距规范，由小到大。
 */
@Immutable
class Paddings(
    val extraSmall: Dp = 4.dp,
    val small: Dp = 6.dp,
    val medium: Dp = 8.dp,
    val mediumLarge: Dp = 10.dp,
    val large: Dp = 12.dp,
    val extraLarge: Dp = 14.dp,
    val veryLarge: Dp = 15.dp,
    val huge: Dp = 16.dp,
    val extraHuge: Dp = 20.dp,
    val giant: Dp = 24.dp,
    val extraGiant: Dp = 28.dp,
    val colossal: Dp = 32.dp,
    val extraColossal: Dp = 40.dp,
    val massive: Dp = 48.dp,
    val extraMassive: Dp = 64.dp,
)

/** The default paddings, for use outside composition. */
val PaddingDefaults = Paddings()

/**
 * Falls back to PaddingDefaults, the same instance that code outside composition uses, so both see
 * identical spacing.
 */
val LocalPaddings = staticCompositionLocalOf { PaddingDefaults }

/**
 * Without a provider this yields Material's plain Typography(), not the tinted scale from
 * typography().
 */
val LocalTypography = staticCompositionLocalOf { Typography() }

/**
 * Material 3 type scale in [family] (the platform default when null), colored with the scheme's
 * primary text color.
 */
fun typography(scheme: MyukoColorScheme, family: FontFamily?): Typography {
    // base supplies every style's size, weight and line height; only color and font family are
    // replaced.
    val base = Typography()
    // A null family keeps each style's own fontFamily, e.g. typography(scheme, null).bodyLarge
    // keeps base.bodyLarge's family but takes scheme.textAndIconColorPrimary.
    fun TextStyle.themed() = copy(color = scheme.textAndIconColorPrimary, fontFamily = family ?: fontFamily)
    // All fifteen styles go through themed(); a style not passed here would take the constructor's
    // default and lose the scheme color.
    return Typography(
        displayLarge = base.displayLarge.themed(),
        displayMedium = base.displayMedium.themed(),
        displaySmall = base.displaySmall.themed(),
        headlineLarge = base.headlineLarge.themed(),
        headlineMedium = base.headlineMedium.themed(),
        headlineSmall = base.headlineSmall.themed(),
        titleLarge = base.titleLarge.themed(),
        titleMedium = base.titleMedium.themed(),
        titleSmall = base.titleSmall.themed(),
        bodyLarge = base.bodyLarge.themed(),
        bodyMedium = base.bodyMedium.themed(),
        bodySmall = base.bodySmall.themed(),
        labelLarge = base.labelLarge.themed(),
        labelMedium = base.labelMedium.themed(),
        labelSmall = base.labelSmall.themed(),
    )
}

/**
 * Current theme values, read inside [MyukoTheme].
 */
object MyukoTheme {
    /**
     * ReadOnlyComposable fits because these getters only read a CompositionLocal and emit nothing.
     */
    val colorScheme: MyukoColorScheme
        @Composable @ReadOnlyComposable get() = LocalColorScheme.current

    val typography: Typography
        @Composable @ReadOnlyComposable get() = LocalTypography.current

    val shapes: MyukoShapes
        @Composable @ReadOnlyComposable get() = LocalShapes.current

    val paddings: Paddings
        @Composable @ReadOnlyComposable get() = LocalPaddings.current

    val motionScheme: MyukoMotionScheme
        /**
         * Reads without a provider get the default springs of MyukoMotionScheme().
         */
        @Composable @ReadOnlyComposable get() = LocalMotionScheme.current
}
