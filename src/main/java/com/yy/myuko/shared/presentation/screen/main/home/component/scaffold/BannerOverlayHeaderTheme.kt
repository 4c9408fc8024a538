/*
 * Sets up the theming around a home-screen banner header. BannerOverlayHeaderTheme picks a color
 * scheme that matches the banner's tone, adds a text shadow to the typography when asked, and
 * hands both the declared and the live header colors to the content through composition locals.
 * animateBannerHeaderTone makes the light-fraction State that callers pass in as toneFraction, so
 * it runs first and its result goes to the theme.
 */
package com.yy.myuko.shared.presentation.screen.main.home.component.scaffold

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalDensity
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.core.ui.foundation.theme.darkColorScheme
import com.yy.myuko.core.ui.foundation.theme.lightColorScheme
import com.yy.myuko.shared.presentation.screen.main.home.component.banner.BannerHeaderAppearance
import com.yy.myuko.shared.presentation.screen.main.home.component.banner.BannerHeaderTone
import com.yy.myuko.shared.presentation.screen.main.home.component.banner.LocalBannerHeaderColors
import com.yy.myuko.shared.presentation.screen.main.home.component.banner.LocalBannerHeaderLiveColors
import com.yy.myuko.shared.presentation.screen.main.home.component.banner.rememberBannerHeaderLiveColors
import com.yy.myuko.shared.presentation.screen.main.home.component.banner.withTextShadow
import com.yy.myuko.shared.presentation.screen.main.home.component.banner.bannerHeaderTextShadow
import com.yy.myuko.shared.presentation.screen.main.home.component.banner.lightFraction
import com.yy.myuko.shared.presentation.screen.main.home.component.banner.bannerHeaderToneAnimationSpec

/**
 * Provides a color scheme scoped to the banner's tone and the banner header
 * colors to the content. Banners without a tone keep the parent theme's
 * color scheme.
 */
@Composable
internal fun BannerOverlayHeaderTheme(
    appearance: BannerHeaderAppearance,
    animated: Boolean,
    toneFraction: State<Float>,
    content: @Composable () -> Unit
) {
    // This is read before MyukoTheme replaces the scheme below, so the brand color and the no-tone
    // fallback come from the parent theme.
    val currentScheme = MyukoTheme.colorScheme
    val brandColor = currentScheme.brandColor
    val density = LocalDensity.current
    val tone = appearance.tone
    // The scheme is rebuilt only when the tone, brand color or parent scheme changes. A Dark tone
    // gives the dark scheme even inside a light parent, and the reverse holds for Light.
    val scheme = remember(tone, brandColor, currentScheme) {
        when (tone) {
            BannerHeaderTone.Dark -> darkColorScheme(brandColor)
            BannerHeaderTone.Light -> lightColorScheme(brandColor)
            null -> currentScheme
        }
    }
    // The live colors follow toneFraction frame by frame. forceFallback uses the same condition
    // that turns on the text shadow below.
    val headerColors = rememberBannerHeaderLiveColors(
        colors = appearance.colors,
        animated = animated,
        externalLightFraction = toneFraction,
        forceFallback = appearance.textShadow && tone != null
    )
    MyukoTheme(scheme = scheme) {
        // This is read inside MyukoTheme, so it is the scoped theme's typography and not the
        // parent's.
        val baseTypography = MyukoTheme.typography
        // Give the header text a tone-contrast readability shadow.
        // Skipped when the banner has no tone to contrast against.
        val typography = if (appearance.textShadow && tone != null) {
            remember(baseTypography, density, tone) {
                baseTypography.withTextShadow(bannerHeaderTextShadow(density, tone))
            }
        } else {
            baseTypography
        }
        // Only the typography is replaced here, and the other MaterialTheme values come from the
        // enclosing theme.
        MaterialTheme(
            typography = typography
        ) {
            // The content can read both the declared appearance colors and their live, tone-driven
            // counterparts.
            CompositionLocalProvider(
                LocalBannerHeaderColors provides appearance.colors,
                LocalBannerHeaderLiveColors provides headerColors
            ) {
                content()
            }
        }
    }
}

/**
 * Animates the header's light fraction toward the banner tone's target,
 * snapping instead when not animated.
 */
@Composable
internal fun animateBannerHeaderTone(
    appearance: BannerHeaderAppearance,
    animated: Boolean
): State<Float> =
    animateFloatAsState(
        targetValue = appearance.tone?.lightFraction ?: 0f,
        animationSpec = if (animated) bannerHeaderToneAnimationSpec else snap(),
        label = "banner_header_tone"
    )
