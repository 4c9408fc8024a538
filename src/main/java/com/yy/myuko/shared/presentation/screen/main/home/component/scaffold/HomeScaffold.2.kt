package com.yy.myuko.shared.presentation.screen.main.home.component.scaffold

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.feature.dynamiclayout.support.BindsValue
import com.yy.myuko.shared.presentation.screen.main.home.CategoriesLoadState
import com.yy.myuko.shared.presentation.screen.main.home.HomeAction
import com.yy.myuko.shared.presentation.screen.main.home.model.BannerUiModel
import com.yy.myuko.shared.presentation.screen.main.home.model.CategoryContentUiModel
import com.yy.myuko.shared.presentation.screen.main.home.model.CategoryUiModel

@Composable
private fun categoryLoadingContentBody(
    spacing: Dp,
    bodyHeight: MutableState<Offset>,
    bannerWidth: Dp,
    bannerHeight: Dp,
    videoWidth: Dp,
    videoHeight: Dp,
    videoSpacing: Dp
) {
    // onGloballyPositioned sits before verticalScroll, so it reports the column's own window
    // position rather than the scrolled content; bodyHeight gets the window offset of the column's
    // top-left corner, not a height.
    Column(
        modifier = Modifier.fillMaxSize().onGloballyPositioned { coordinates ->
            bodyHeight.value = coordinates.localToWindow(Offset.Zero)
        }.verticalScroll(rememberScrollState()).padding(bottom = MyukoTheme.paddings.large),
        verticalArrangement = Arrangement.spacedBy(spacing),
        horizontalAlignment = Alignment.Start
    ) {
        SkeletonBanner(bannerWidth = bannerWidth, bannerHeight = bannerHeight)
        // The skeleton always shows exactly three placeholder video modules, with indexes 0, 1 and
        // 2, below one banner.
        repeat(3) { index ->
            SkeletonVideoModule(
                index = index,
                videoWidth = videoWidth,
                videoHeight = videoHeight,
                videoSpacing = videoSpacing
            )
        }
    }
}

// Shows the loading skeleton for holdMillis before switching to the real content.
@Composable
fun DebugSkeletonHold(
    holdMillis: Long = HomeSkeletonDebug.HoldMillis,
    content: @Composable () -> Unit
) {
    // Zero or negative holdMillis skips the skeleton and launches no timer.
    if (holdMillis <= 0L) {
        content()
        return
    }
    // remember keeps the flag across recompositions; it starts over at true only when this leaves
    // and re-enters composition.
    val holding = remember { mutableStateOf(true) }
    // Keyed on Unit, the delay runs once per entry into composition, so a later holdMillis change
    // does not restart it. Leaving composition cancels the delay.
    LaunchedEffect(Unit) {
        kotlinx.coroutines.delay(holdMillis)
        holding.value = false
    }
    if (holding.value) {
        CategoryLoadingContent()
    } else {
        content()
    }
}

@Composable
private fun HomeCategoriesArea(
    state: CategoriesLoadState,
    pagerState: PagerState,
    categories: List<CategoryUiModel>,
    selectedIndex: Int,
    environment: BindsValue,
    coverBottomOverlapDp: Float,
    loadingBottomNavigationSpaceDp: Float,
    uiState: HomeScaffoldState,
    defaultModules: Map<String, @Composable (CategoryContentUiModel, List<BannerUiModel>) -> Unit>,
    fallbackModule: @Composable (CategoryContentUiModel, List<BannerUiModel>) -> Unit,
    layoutHorizontalPaddingDp: Float,
    onAction: (HomeAction) -> Unit,
    immersiveLayout: HomeImmersiveLayout = HomeImmersiveLayout.None,
    immersiveContentTopPaddingDp: Dp = 0.dp
) {
    val contentInsets = homeImmersivePageInsets(
        immersiveLayout = immersiveLayout,
        pageState = null,
        shouldUseImmersiveBackdrop = false,
        contentTopPaddingDp = immersiveContentTopPaddingDp
    )
    // Zero or negative insets add no padding, since Modifier.padding rejects negative values.
    val contentTopModifier = if (contentInsets.content > 0.dp) {
        Modifier.padding(top = contentInsets.content)
    } else {
        Modifier
    }

    // Only Loading and Error use contentTopModifier. Loaded gets immersiveContentTopPaddingDp
    // itself and applies its own top spacing.
    when (state) {
        is CategoriesLoadState.Loading -> CategoryLoadingContent(
            modifier = contentTopModifier
        )
        is CategoriesLoadState.Error -> CategoryErrorContent(
            message = state.message,
            onRetry = { onAction(HomeAction.RetryLoadCategories) },
            modifier = contentTopModifier
        )
        is CategoriesLoadState.Loaded -> HomeLoadedContent(
            pagerState = pagerState,
            categories = categories,
            selectedIndex = selectedIndex,
            environment = environment,
            coverBottomOverlapDp = coverBottomOverlapDp,
            loadingBottomNavigationSpaceDp = loadingBottomNavigationSpaceDp,
            categoryContents = uiState.categoryContents,
            guide = uiState.guide,
            defaultModules = defaultModules,
            fallbackModule = fallbackModule,
            layoutHorizontalPaddingDp = layoutHorizontalPaddingDp,
            onAction = onAction,
            immersiveLayout = immersiveLayout,
            immersiveContentTopPaddingDp = immersiveContentTopPaddingDp
        )
    }
}
