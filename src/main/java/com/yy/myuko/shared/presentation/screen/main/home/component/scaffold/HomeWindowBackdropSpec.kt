/*
 * Builds the home screen's window backdrop from the banner overlay report and registers it with
 * HomeWindowBackdrop while the calling composable stays composed. RegisterHomeWindowBackdrop
 * registers a provider lambda. Each call to it passes the latest inputs through backdropSpec,
 * which resolves the header color, banner bounds, extent and fade length. homeWindowBackdropSpec
 * then turns these into a header band over a solid fill, a solid fill alone, or null when
 * disabled.
 */
package com.yy.myuko.shared.presentation.screen.main.home.component.scaffold

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density

import com.yy.myuko.shared.presentation.screen.main.HomeWindowBackdrop
import com.yy.myuko.shared.presentation.screen.main.HomeWindowBackdropSpec
import com.yy.myuko.shared.presentation.screen.main.home.component.banner.BannerBackdropBounds
import com.yy.myuko.shared.presentation.screen.main.home.component.banner.BannerBackdropExtent
import com.yy.myuko.shared.presentation.screen.main.home.component.banner.BannerBackdropFill
import com.yy.myuko.shared.presentation.screen.main.home.component.banner.bannerBackdropBounds
import com.yy.myuko.shared.presentation.screen.main.home.component.banner.BannerFallbackColor
import com.yy.myuko.shared.presentation.screen.main.home.component.banner.BannerOverlayReport

import kotlin.math.roundToInt

@Composable
fun RegisterHomeWindowBackdrop(
    key: Any,
    enabled: Boolean,
    useHeaderColor: Boolean,
    report: BannerOverlayReport?,
    fillArgb: Int,
) {
    // Holding each input in updated state lets the registered provider read current values without
    // re-registering when they change; only a new key re-registers.
    val enabledState = rememberUpdatedState(enabled)
    val useHeaderState = rememberUpdatedState(useHeaderColor)
    val reportState = rememberUpdatedState(report)
    val fillArgbState = rememberUpdatedState(fillArgb)
    val densityState = rememberUpdatedState(LocalDensity.current)
    DisposableEffect(key) {
        val deregister =
            HomeWindowBackdrop.register {
                backdropSpec(
                    report = reportState.value,
                    density = densityState.value,
                    enabled = enabledState.value,
                    useHeaderColor = useHeaderState.value,
                    fillArgb = fillArgbState.value,
                )
            }
        // Deregisters when key changes or the composable leaves composition, so no stale provider
        // stays registered.
        onDispose(deregister)
    }
}

private fun backdropSpec(
    report: BannerOverlayReport?,
    density: Density,
    enabled: Boolean,
    useHeaderColor: Boolean,
    fillArgb: Int,
): HomeWindowBackdropSpec? {
    // A backdrop whose fill is None counts as no backdrop, which leads to the solid fill result.
    val spec = report?.backdrop?.takeUnless { it.fill == BannerBackdropFill.None }
    return homeWindowBackdropSpec(
        enabled = enabled,
        headerArgb =
            if (useHeaderColor && spec != null) {
                report?.headerBackdropArgb ?: BannerFallbackColor.toArgb()
            } else {
                null
            },
        bounds = if (report != null && spec != null) bannerBackdropBounds(report, Offset.Zero) else null,
        extent = spec?.extent,
        fadePx = with(density) { spec?.fadeLength?.toPx() ?: 0f },
        fillArgb = fillArgb,
    )
}

internal fun homeWindowBackdropSpec(
    enabled: Boolean,
    headerArgb: Int?,
    bounds: BannerBackdropBounds?,
    extent: BannerBackdropExtent?,
    fadePx: Float,
    fillArgb: Int,
): HomeWindowBackdropSpec? {
    // Disabled gives null rather than a solid spec, while a missing header color, bounds or extent
    // gives the plain fill.
    if (!enabled) return null
    if (headerArgb == null || bounds == null || extent == null) {
        return HomeWindowBackdropSpec.solid(fillArgb)
    }
    val bottom = bounds.y + bounds.height
    // FadeWithinArea puts top at a clamped fraction of the banner height: y=100, height=200 and
    // fraction 0.25 give top 150.
    val top =
        when (extent) {
            is BannerBackdropExtent.FadeWithinArea ->
                bounds.y + (bounds.height * extent.fraction.coerceIn(0f, 1f)).roundToInt()
            // ToBannerBottom: the fade ends at the banner bottom. For y=100, height=200 and
            // fadePx=40.4, top is 300-40=260.
            else -> bottom - fadePx.roundToInt()
        }
    // A bottom at or above the window top leaves no visible band, so only the fill is used;
    // otherwise top is clamped into 0..bottom.
    return if (bottom <= 0) {
        HomeWindowBackdropSpec.solid(fillArgb)
    } else {
        HomeWindowBackdropSpec(headerArgb, top.coerceIn(0, bottom), bottom, fillArgb)
    }
}
