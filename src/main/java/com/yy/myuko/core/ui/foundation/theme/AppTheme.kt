/*
 * Builds the app theme: MyukoTheme picks a color scheme from the dark-mode setting, wraps
 * MaterialTheme with the chosen typography, and publishes scheme, typography, font family, shapes,
 * paddings, indications and ripple alpha through composition locals. Content then runs inside the
 * motion locals. Nested calls such as OnDarkSurface read those locals as parameter defaults, so an
 * inner theme keeps the outer font family and brand color unless they are overridden.
 */
package com.yy.myuko.core.ui.foundation.theme

import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.text.selection.LocalTextSelectionColors
import androidx.compose.foundation.text.selection.TextSelectionColors
import androidx.compose.material.ripple.RippleAlpha
import androidx.compose.material3.LocalRippleConfiguration
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RippleConfiguration
import androidx.compose.material3.Typography
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.text.font.FontFamily

import com.yy.myuko.core.ui.foundation.animate.ProvideAniMotionCompositionLocals
import com.yy.myuko.core.ui.foundation.focus.FocusRingIndication
import com.yy.myuko.core.ui.foundation.focus.LocalFocusRingOnlyIndication

/**
 * Holds the font family given to the nearest enclosing MyukoTheme, so nested themes reuse it; null
 * when no theme has set one.
 */
private val LocalAppFontFamily: ProvidableCompositionLocal<FontFamily?> = staticCompositionLocalOf { null }
/**
 * Arguments follow RippleAlpha's order: dragged 0.16, focused 0.24, hovered 0.08, pressed 0.1.
 */
private val MyukoRippleAlpha = RippleAlpha(0.16f, 0.24f, 0.08f, 0.1f)
private val MyukoRippleConfiguration = RippleConfiguration(rippleAlpha = MyukoRippleAlpha)

/**
 * 应用的 Material3 主题根 Composable：统一装配字体、排版、色板和形状等全局视觉配置。
 */
@Composable
fun MyukoTheme(
    mode: DarkMode = LocalDarkMode.current.value,
    scheme: MyukoColorScheme = when (mode) {
        // System follows the platform setting during composition, so the scheme switches when the
        // system theme changes.
        DarkMode.System -> if (isSystemInDarkTheme()) {
            com.yy.myuko.core.ui.foundation.theme.darkColorScheme()
        } else {
            lightColorScheme()
        }

        DarkMode.Light -> lightColorScheme()
        DarkMode.Dark -> com.yy.myuko.core.ui.foundation.theme.darkColorScheme()
    },
    family: FontFamily? = LocalAppFontFamily.current,
    typography: Typography = typography(scheme, family),
    shapes: MyukoShapes = MyukoTheme.shapes,
    paddings: Paddings = MyukoTheme.paddings,
    content: @Composable () -> Unit
) = MaterialTheme(typography = typography) {
    val brandColor = scheme.brandColor
    // Keyed on the brand color, so both indication objects stay the same across recompositions and
    // are rebuilt only when the brand changes; the focus-ring-only variant passes null where the
    // other passes a ripple.
    val focusRingIndication = remember(brandColor) {
        FocusRingIndication(ripple(), brandColor)
    }
    val focusRingOnlyIndication = remember(brandColor) {
        FocusRingIndication(null, brandColor)
    }
    val providableValues = arrayOf(
        LocalIndication provides focusRingIndication,
        LocalFocusRingOnlyIndication provides focusRingOnlyIndication,
        LocalRippleConfiguration provides MyukoRippleConfiguration,
        LocalActualDarkMode provides mode.toActualDarkMode(),
        LocalColorScheme provides scheme,
        LocalTextSelectionColors provides rememberTextSelectionColors(scheme),
        LocalTypography provides typography,
        LocalAppFontFamily provides family,
        LocalShapes provides shapes,
        LocalPaddings provides paddings,
    )
    CompositionLocalProvider(
        *providableValues,
    ) {
        ProvideAniMotionCompositionLocals {
            content()
        }
    }
}

@Composable
fun OnDarkSurface(
    content: @Composable () -> Unit
) {
    // Puts the current brand color on a dark scheme; all other parameters fall back to the
    // enclosing theme's locals.
    MyukoTheme(
        scheme = darkColorScheme(MyukoTheme.colorScheme.brandColor),
        content = content
    )
}

@Composable
private fun rememberTextSelectionColors(scheme: MyukoColorScheme): TextSelectionColors {
    val brandColor = scheme.brandColor
    val brandColorContainer = scheme.brandColorContainer
    // The selection handle uses the solid brand color and the selection background uses its
    // 16%-alpha container, remembered per pair of colors.
    return remember(brandColor, brandColorContainer) {
        TextSelectionColors(brandColor, brandColorContainer)
    }
}
