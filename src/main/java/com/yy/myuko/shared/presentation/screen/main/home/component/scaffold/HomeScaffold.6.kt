package com.yy.myuko.shared.presentation.screen.main.home.component.scaffold

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.layout.SubcomposeLayout
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import com.yy.myuko.core.ui.foundation.effect.StatusBarIconsAppearance
import com.yy.myuko.core.ui.foundation.widgets.LocalLoadingAnimationsEnabled
import com.yy.myuko.feature.dynamiclayout.support.BindsValue
import com.yy.myuko.shared.presentation.screen.main.LocalSideNavStatusBarBand
import com.yy.myuko.shared.presentation.screen.main.home.CategoriesLoadState
import com.yy.myuko.shared.presentation.screen.main.home.component.banner.headerAppearance
import com.yy.myuko.shared.presentation.screen.main.home.model.CategoryUiModel

/**
 * Immersive home scaffold. Lays out the top bar and the category header over the page and drives the
 * header tone, the status bar icons, the side-nav status bar band and the window backdrop from the
 * banner report of the current category ([headerAppearance]).
 */
@Composable
private fun HomeImmersiveScaffoldBody(
    layout: HomeImmersiveLayout,
    categoryBinds: BindsValue,
    categoriesState: CategoriesLoadState,
    pagerState: PagerState,
    categories: List<CategoryUiModel>,
    bannerSlot: @Composable (banners: List<String>, onClick: (Int) -> Unit) -> Unit,
    onBannerClick: (Int) -> Unit,
    drawerTopBar: @Composable (Dp) -> Unit,
) {
    val scaffold = remember { HomeImmersiveScaffoldState() }
    val loaded = categoriesState is CategoriesLoadState.Loaded
    UpdateHomeHeaderBinds(categoryBinds, loaded, pagerState, categories)
    val bannerUrls = remember(categories) { categories.map { it.name } }
    // Null before categories load, or when the current page has no matching category. Either case
    // turns immersion off.
    val currentCategoryId = if (loaded) categories.getOrNull(pagerState.currentPage)?.id else null
    val immersionEligible = currentCategoryId != null && layout.isImmersive(currentCategoryId)
    val fadeRangePx = with(LocalDensity.current) { homeImmersiveHeaderFadeRange.toPx() }
    // Publish the header fade range to the scaffold state after each composition.
    SideEffect {
        scaffold.headerFadeRangePx = fadeRangePx
    }
    // Reads scaffold.headerFadePixels inside derivedStateOf, so scrolling updates only this value.
    // For example, 60 px scrolled over a 120 px range gives 0.5. Pages without immersion, and a
    // zero range, stay at 1, which also avoids dividing by zero.
    val headerFadeProgress = remember(currentCategoryId, immersionEligible, fadeRangePx) {
        derivedStateOf {
            if (immersionEligible && currentCategoryId != null && fadeRangePx > 0f) {
                (scaffold.headerFadePixels / fadeRangePx).coerceIn(0f, 1f)
            } else {
                1f
            }
        }
    }
    // The immersive header shows only while the home screen is focused and the fade has not
    // reached 1.
    val showsImmersiveHeader by remember(currentCategoryId, immersionEligible) {
        derivedStateOf {
            immersionEligible &&
                currentCategoryId != null &&
                scaffold.homeFocused &&
                headerFadeProgress.value < 1f
        }
    }
    val pageColor = rememberHomePageColor()
    val bannerReport by remember(currentCategoryId) {
        derivedStateOf { currentCategoryId?.let { scaffold.bannerReportFor(it) } }
    }
    val headerBackdropArgb = bannerReport?.headerBackdropArgb
    val pageArgb = pageColor.toArgb()
    val headerTone = remember(headerBackdropArgb, bannerReport, showsImmersiveHeader, pageArgb) {
        headerAppearance(bannerReport, showsImmersiveHeader, pageArgb)
    }
    val animateToneChange = bannerReport?.headerPolicy?.animateToneChange == true
    val animateTone = animateToneChange && headerTone.tone != null
    val toneProgress = animateBannerHeaderTone(headerTone, animateTone)
    // True until the tone animation reaches 0.5 and false after, so the status bar icon choice
    // switches once, at the halfway point.
    val animatedPastMidpoint by remember(toneProgress) { derivedStateOf { toneProgress.value < 0.5f } }
    // While the tone animates, the status bar icons flip at the midpoint of the animation.
    val lightChromeFlag = if (animateTone) {
        animatedPastMidpoint
    } else {
        headerTone.statusBarLightIcons
    }
    val loadingAnimationsEnabled = LocalLoadingAnimationsEnabled.current
    if (lightChromeFlag != null && loadingAnimationsEnabled) {
        StatusBarIconsAppearance(lightChromeFlag)
    }
    val statusBand = LocalSideNavStatusBarBand.current
    if (statusBand != null) {
        // With loading animations disabled, the band is painted with null instead of the header
        // backdrop.
        val backdropToPaint = if (loadingAnimationsEnabled) {
            headerTone.statusBarBackdropArgb
        } else {
            null
        }
        SideEffect {
            statusBand.setArgb(backdropToPaint)
        }
        // Clears the band when this leaves composition or the band instance changes, so no stale
        // colour stays painted.
        DisposableEffect(statusBand) { onDispose { statusBand.setArgb(null) } }
    }
    // Keyed on drawerTopBar so the BAR slot gets the same lambda across recompositions. The top
    // bar reads the scaffold through LocalHomeImmersiveScaffold.
    val topBar = remember<@Composable () -> Unit>(drawerTopBar) {
        {
            CompositionLocalProvider(
                LocalHomeImmersiveScaffold provides scaffold,
            ) {
                drawerTopBar(scaffold.headerHeight)
            }
        }
    }
    val density = LocalDensity.current
    RegisterHomeWindowBackdrop(scaffold, loadingAnimationsEnabled, showsImmersiveHeader, bannerReport, pageArgb)
    SubcomposeLayout(
        Modifier.fillMaxSize().onGloballyPositioned { coords ->
            val position = coords.positionInRoot()
            scaffold.originInRootX = position.x
            scaffold.originInRootY = position.y
        },
    ) { constraints ->
        val barPlaceables = subcompose(HomeScaffoldSlot.BAR) {
            HomeImmersiveHeaderBackdrop(headerTone, animateTone, toneProgress, pageColor, headerFadeProgress)
            topBar()
        }.map { it.measure(constraints) }
        val bannerPlaceables = subcompose(HomeScaffoldSlot.BANNER) {
            bannerSlot(bannerUrls, onBannerClick)
        }.map { it.measure(constraints) }
        // An empty slot measures as 0 high.
        val barHeight = barPlaceables.maxOfOrNull { it.height } ?: 0
        val bannerHeight = bannerPlaceables.maxOfOrNull { it.height } ?: 0
        val headerHeight = with(density) { (barHeight + bannerHeight).toDp() }
        // Writes only on a change, so a measure pass with the same height leaves the scaffold
        // state untouched.
        if (scaffold.headerHeight != headerHeight) {
            scaffold.updateHeaderHeight(headerHeight)
        }
        layout(constraints.maxWidth, constraints.maxHeight) {
            barPlaceables.forEach { it.place(0, 0) }
            // The banner sits directly below the bar, so headerHeight is their sum.
            bannerPlaceables.forEach { it.place(0, barHeight) }
        }
    }
}
