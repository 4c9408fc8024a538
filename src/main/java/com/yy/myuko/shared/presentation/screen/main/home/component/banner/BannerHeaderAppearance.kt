package com.yy.myuko.shared.presentation.screen.main.home.component.banner

import androidx.compose.runtime.Immutable

/** Banner-only appearance. */
@Immutable
data class BannerHeaderAppearance(
    val tone: BannerHeaderTone?,
    val textShadow: Boolean,
    private val lightStatusBarIcons: Boolean,
    val colors: BannerHeaderColors?,
    private val darkStatusBarIcons: Boolean = false,
    val statusBarBackdropArgb: Int? = null,
) {
    /** Light icons take precedence over dark ones; null when neither is requested. */
    val statusBarLightIcons: Boolean?
        get() = when {
            lightStatusBarIcons -> true
            // Defaults to false, so a caller passing only the light flag gets null, not dark
            // icons, when that flag is off.
            darkStatusBarIcons -> false
            else -> null
        }
}
