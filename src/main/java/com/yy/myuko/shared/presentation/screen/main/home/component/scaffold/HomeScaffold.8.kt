package com.yy.myuko.shared.presentation.screen.main.home.component.scaffold

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.yy.myuko.core.ui.foundation.effect.OnPagerSettledEffect
import com.yy.myuko.feature.dynamiclayout.composition.LocalBindsValue
import com.yy.myuko.feature.dynamiclayout.support.BindsValue
import com.yy.myuko.shared.presentation.screen.main.home.CategoryContentState
import com.yy.myuko.shared.presentation.screen.main.home.HomeAction
import com.yy.myuko.shared.presentation.screen.main.home.HomeState
import com.yy.myuko.shared.presentation.screen.main.home.homeTraceBackend
import com.yy.myuko.shared.presentation.screen.main.home.model.BannerUiModel
import com.yy.myuko.shared.presentation.screen.main.home.model.CategoryContentUiModel
import com.yy.myuko.shared.presentation.screen.main.home.model.CategoryUiModel
import com.yy.myuko.shared.presentation.screen.main.home.model.GuideUiModel
import com.yy.myuko.shared.presentation.widget.dynamic.MaskBlurPreviewDebug
import com.yy.myuko.shared.presentation.widget.dynamic.MaskBlurPreviewOverlay
import kotlinx.coroutines.flow.MutableStateFlow

@Composable
private fun HomeLoadedContent(
    state: PagerState,
    categories: List<CategoryUiModel>,
    categoryIndex: Int,
    value: BindsValue,
    topPadding: Dp,
    bottomPadding: Dp,
    categoryContents: Map<String, CategoryContentState>,
    guide: GuideUiModel?,
    contents: Map<String, @Composable (CategoryContentUiModel, List<BannerUiModel>) -> Unit>,
    defaultContent: @Composable (CategoryContentUiModel, List<BannerUiModel>) -> Unit,
    pagerHeight: Float,
    onEvent: (HomeAction) -> Unit,
    immersiveLayout: HomeImmersiveLayout = HomeImmersiveLayout.None,
    bottomInset: Dp = 0.dp,
) {
    // Report which page the snapping pager came to rest on as a SelectCategory action.
    OnPagerSettledEffect(state = state, initialValue = categoryIndex) { page ->
        onEvent(HomeAction.SelectCategory(page))
    }
    // Sync the pager's current page into the dynamic-layout binds.
    val currentPage = state.currentPage
    UpdateHomeScaffoldBinds(value, bottomPadding, topPadding, categories, categoryContents, guide, currentPage)
    // Load the active category's content if it hasn't started yet (a missing entry counts as idle).
    LaunchedEffect(categoryIndex) {
        val category = categories.getOrNull(categoryIndex) ?: return@LaunchedEffect
        // Only Idle triggers a load; any other state is left alone.
        if ((categoryContents[category.id] ?: CategoryContentState.Idle) is CategoryContentState.Idle) {
            onEvent(HomeAction.Content.Load(category.id))
        }
    }
    // Trace the category pager subtree.
    val backend = homeTraceBackend
    // The flag is read once so that end() runs only when begin() ran, even if enabled() changes
    // while the pager composes.
    val enabled = backend.enabled()
    if (enabled) backend.begin("Home:Pager")
    HomeCategoryPager(
        state,
        categories,
        categoryIndex,
        categoryContents,
        contents,
        defaultContent,
        pagerHeight,
        onEvent,
        immersiveLayout,
        bottomInset,
    )
    if (enabled) backend.end()
}

@Composable
fun HomeScaffold(
    backgroundBox: @Composable () -> Unit,
    header: @Composable (categories: List<String>, onSelectTab: (Int) -> Unit) -> Unit,
    contents: Map<String, @Composable (CategoryContentUiModel, List<BannerUiModel>) -> Unit>,
    defaultContent: @Composable (CategoryContentUiModel, List<BannerUiModel>) -> Unit,
    values: PaddingValues = PaddingValues(),
    onEvent: (HomeAction) -> Unit,
) {
    val bindsValue = LocalBindsValue.current
    // Read the HomeState published in the binds values and map it to the scaffold state;
    // nothing is drawn until one is available.
    val homeKey = HomeState::class.qualifiedName ?: HomeState::class.toString()
    val stateFlow = remember(homeKey) {
        bindsValue.valueStates[homeKey] as MutableStateFlow<*>?
    } ?: error("No value found for key: $homeKey")
    val collectedState = stateFlow.collectAsState()
    val homeState = remember(homeKey) { derivedStateOf { collectedState.value as? HomeState } }
    // Returns without drawing anything while the flow holds no HomeState (e.g. a value of another
    // type); the scaffold state is recomputed only when the HomeState changes.
    val derivedState = remember(homeState) { derivedStateOf { homeState.value?.toHomeScaffoldState() } }.value ?: return

    // Wrapped in a lambda so both branches below draw the same content.
    val content: @Composable () -> Unit = {
        HomeScaffoldContent(
            derivedState,
            bindsValue,
            values.calculateBottomPadding(),
            backgroundBox,
            header,
            contents,
            defaultContent,
            onEvent,
        )
    }
    // Debug preview: draw the mask-blur overlay on top of the content.
    val previewMode = MaskBlurPreviewDebug.mode
    if (previewMode == null) {
        content()
    } else {
        // The overlay is drawn after the content, so it sits on top of it.
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            content()
            MaskBlurPreviewOverlay(mode = previewMode)
        }
    }
}
