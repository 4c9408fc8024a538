package com.yy.myuko.shared.presentation.screen.main.home.component.scaffold

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import com.yy.myuko.core.system.util.MonoTasker
import com.yy.myuko.core.ui.foundation.layout.MyukoWindowInsets
import com.yy.myuko.core.ui.foundation.state.LocalSaverStateManager
import com.yy.myuko.feature.dynamiclayout.support.BindsValue
import com.yy.myuko.shared.presentation.screen.main.home.CategoriesLoadState
import com.yy.myuko.shared.presentation.screen.main.home.HomeAction
import com.yy.myuko.shared.presentation.screen.main.home.LocalHomeTabReselectEvents
import com.yy.myuko.shared.presentation.screen.main.home.component.banner.LocalBannerHeaderColors
import com.yy.myuko.shared.presentation.screen.main.home.component.banner.headerAppearance
import com.yy.myuko.shared.presentation.screen.main.home.model.BannerUiModel
import com.yy.myuko.shared.presentation.screen.main.home.model.CategoryContentUiModel

@Composable
internal fun HomeScaffold(
    homeState: HomeScaffoldState,
    bindsValue: BindsValue,
    contentOffset: Float,
    topContent: @Composable () -> Unit,
    categoryTabs: @Composable (titles: List<String>, onTabSelected: (Int) -> Unit) -> Unit,
    categoryContents: Map<String, @Composable (categoryModel: CategoryContentUiModel, banners: List<BannerUiModel>) -> Unit>,
    defaultContent: @Composable (categoryModel: CategoryContentUiModel, banners: List<BannerUiModel>) -> Unit,
    onAction: (HomeAction) -> Unit,
) {
    HomeScaffoldContent(
        homeState = homeState,
        bindsValue = bindsValue,
        contentOffset = contentOffset,
        topContent = topContent,
        categoryTabs = categoryTabs,
        categoryContents = categoryContents,
        defaultContent = defaultContent,
        onAction = onAction,
    )
}

@Composable
private fun HomeScaffoldContent(
    homeState: HomeScaffoldState,
    bindsValue: BindsValue,
    contentOffset: Float,
    topContent: @Composable () -> Unit,
    categoryTabs: @Composable (titles: List<String>, onTabSelected: (Int) -> Unit) -> Unit,
    categoryContents: Map<String, @Composable (categoryModel: CategoryContentUiModel, banners: List<BannerUiModel>) -> Unit>,
    defaultContent: @Composable (categoryModel: CategoryContentUiModel, banners: List<BannerUiModel>) -> Unit,
    onAction: (HomeAction) -> Unit,
) {
    val categoriesLoadState = homeState.categoriesLoadState
    val categories = (categoriesLoadState as? CategoriesLoadState.Loaded)?.categories
    // Anything other than Loaded becomes an empty list, so the pager has zero pages while loading.
    // Reading through updated state lets the page count follow the latest categories without
    // recreating the pager.
    val categoriesState = rememberUpdatedState(categories ?: emptyList())
    val categorySelectedIndexState = rememberUpdatedState(homeState.categoryIndex)
    // initialPage is only used when the pager state is first created. Later changes to the
    // category index do not move the pager through this value.
    val pagerState = rememberPagerState(
        initialPage = categorySelectedIndexState.value,
        pageCount = { categoriesState.value.size },
    )
    val coroutineScope = rememberCoroutineScope()
    // A new tasker is created only if the coroutine scope changes, so header click work keeps
    // going to the same instance across recompositions.
    val monoTasker = remember(coroutineScope) { MonoTasker(coroutineScope) }
    val stateManager = LocalSaverStateManager.current
    val immersiveLayoutState = LocalHomeImmersiveLayout.current

    BoxWithConstraints(
        modifier = Modifier.fillMaxSize(),
    ) {
        // Composed first, so later children of the box draw on top of it.
        topContent.invoke()

        // Rebuilt only when one of the listed keys changes. The body reads the categories and
        // index state values when a click happens, so it never acts on a stale list. Clicks are
        // ignored while the list is empty, which includes every state other than Loaded.
        val onHeaderTabClicked = remember(
            categoriesState, onAction, monoTasker, categorySelectedIndexState, homeState, pagerState, stateManager,
        ) {
            { index: Int ->
                if (categoriesState.value.isNotEmpty()) {
                    onAction.invoke(HomeAction.UserInteracted)
                    monoTasker.launch {
                        onHeaderTabClickedEffect(
                            index = index,
                            homeState = homeState,
                            pagerState = pagerState,
                            stateManager = stateManager,
                            onAction = onAction,
                            categorySelectedIndexState = categorySelectedIndexState,
                            categoriesState = categoriesState,
                        )
                    }
                    // Makes the branch yield Unit instead of the launch result, so the lambda
                    // stays typed as (Int) -> Unit to match onTabSelected.
                    Unit
                }
            }
        }
        val homeTabReselectEvents = LocalHomeTabReselectEvents.current
        // Restarts only when a different reselect events source is provided. It otherwise runs for
        // as long as this composition stays active, reading the categories and index through their
        // states.
        LaunchedEffect(homeTabReselectEvents) {
            homeTabReselectEffect(
                interaction = homeTabReselectEvents,
                onAction = onAction,
                stateManager = stateManager,
                categoriesState = categoriesState,
                categorySelectedIndexState = categorySelectedIndexState,
            )
        }

        // In immersive layout the immersive body takes over all header and content drawing. The
        // early return skips the Column path, but topContent has already been drawn.
        if (immersiveLayoutState.enabled) {
            HomeImmersiveScaffoldBody(
                immersiveLayout = immersiveLayoutState,
                bindsValue = bindsValue,
                categoriesLoadState = categoriesLoadState,
                pagerState = pagerState,
                categories = categoriesState.value,
                categoryTabs = categoryTabs,
                onHeaderTabClicked = onHeaderTabClicked,
            ) { actualHeaderHeightDp ->
                HomeScaffoldImmersiveContent(
                    categoriesLoadState = categoriesLoadState,
                    pagerState = pagerState,
                    bindsValue = bindsValue,
                    maxWidth = maxWidth,
                    maxHeight = maxHeight,
                    homeState = homeState,
                    categoryContents = categoryContents,
                    defaultContent = defaultContent,
                    contentOffset = contentOffset,
                    onAction = onAction,
                    immersiveLayout = immersiveLayoutState,
                    categoriesState = categoriesState,
                    categorySelectedIndexState = categorySelectedIndexState,
                    actualHeaderHeightDp = actualHeaderHeightDp,
                )
            }
            return@BoxWithConstraints
        }

        // Padding ignores status bar visibility, so the header stays clear of the status bar area
        // even when the bar is hidden.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .windowInsetsPadding(MyukoWindowInsets.statusBarsIgnoringVisibility),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            UpdateHomeHeaderBinds(
                bindsValue = bindsValue,
                isLoaded = categoriesLoadState is CategoriesLoadState.Loaded,
                pagerState = pagerState,
                categories = categoriesState.value,
            )

            // Keyed on the list instance, so the titles are remapped only when a new categories
            // list arrives.
            val categoryTitles = remember(categoriesState.value) {
                categoriesState.value.map { it.name }
            }
            val pageColor = rememberHomePageColor()
            val pageColorArgb = pageColor.toArgb()
            // Keyed on the packed ARGB int. The header colors are always derived for a light theme
            // with no backdrop.
            val bannerHeaderColors = remember(pageColorArgb) {
                headerAppearance(
                    backdropColor = null,
                    isDarkTheme = false,
                    pageColorArgb = pageColorArgb,
                ).colors
            }
            CompositionLocalProvider(LocalBannerHeaderColors provides bannerHeaderColors) {
                HomeScaffoldHeaderContent(
                    categoryTabs = categoryTabs,
                    categoryNames = categoryTitles,
                    onTabSelected = onHeaderTabClicked,
                )
            }

            // weight(1f) gives the categories area all the height left below the header.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
                contentAlignment = Alignment.TopStart,
            ) {
                HomeCategoriesArea(
                    categoriesLoadState = categoriesLoadState,
                    pagerState = pagerState,
                    categories = categoriesState.value,
                    categorySelectedIndex = categorySelectedIndexState.value,
                    bindsValue = bindsValue,
                    maxWidth = maxWidth,
                    maxHeight = maxHeight,
                    homeState = homeState,
                    categoryContents = categoryContents,
                    defaultContent = defaultContent,
                    contentOffset = contentOffset,
                    onAction = onAction,
                )
            }
        }
    }
}
