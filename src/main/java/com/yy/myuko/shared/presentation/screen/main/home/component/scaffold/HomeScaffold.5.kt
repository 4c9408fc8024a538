package com.yy.myuko.shared.presentation.screen.main.home.component.scaffold

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.shared.presentation.screen.main.home.CategoryContentState
import com.yy.myuko.shared.presentation.screen.main.home.HomeAction
import com.yy.myuko.shared.presentation.screen.main.home.homeTraceMeasure
import com.yy.myuko.shared.presentation.screen.main.home.component.banner.LocalHomeBannerActive
import com.yy.myuko.shared.presentation.screen.main.home.model.BannerUiModel
import com.yy.myuko.shared.presentation.screen.main.home.model.CategoryContentUiModel
import com.yy.myuko.shared.presentation.screen.main.home.model.CategoryUiModel
import kotlinx.coroutines.flow.collectLatest

/**
 * Defaults to true, so without a provider the pages treat the splash overlay as already finished.
 */
private val LocalHomeSplashOverlayCompleted: ProvidableCompositionLocal<Boolean> = compositionLocalOf { true }

@Composable
fun HomeCategoryPager(
    state: PagerState,
    categories: List<CategoryUiModel>,
    currentPage: Int,
    categoryContents: Map<String, CategoryContentState>,
    contents: Map<String, @Composable (CategoryContentUiModel, List<BannerUiModel>) -> Unit>,
    defaultContent: @Composable (CategoryContentUiModel, List<BannerUiModel>) -> Unit,
    headerHeight: Float,
    onEvent: (HomeAction) -> Unit,
    pagerLayout: HomeImmersiveLayout = HomeImmersiveLayout.None,
    pageBottomInset: Dp = 0.dp,
) {
    val nestedScrollConnection = rememberUserScrollObserver(onEvent)
    val splashCompleted = LocalHomeSplashOverlayCompleted.current
    // Read through updated state so the effect below sees fresh content states without restarting
    // each time the map changes.
    val latestContents by rememberUpdatedState(categoryContents)
    // Restarts when the pager state or category list changes, which resets the tracked token and
    // flag.
    LaunchedEffect(state, categories) {
        var activeContentKey = -1L
        var hasEmittedContentSettled = false
        // Pairing both values makes the flow emit when either changes; snapshotFlow drops repeats
        // of an equal pair.
        snapshotFlow { state.isScrollInProgress to state.targetPage }
            .collect { (settling, page) ->
                if (settling) {
                    hasEmittedContentSettled = false
                } else {
                    // Uses settledPage, not the emitted target page; an index past the list yields
                    // null.
                    val category = categories.getOrNull(state.settledPage)
                    if (category == null) {
                        hasEmittedContentSettled = false
                    } else {
                        val contentKey = categoryContentReadyToken(
                            category = category,
                            state = latestContents[category.id] ?: CategoryContentState.Idle,
                        )
                        // A new token, from another category or a changed content state, re-arms
                        // the flag so it can be set again.
                        if (contentKey != activeContentKey) {
                            activeContentKey = contentKey
                            hasEmittedContentSettled = false
                        }
                        if (!hasEmittedContentSettled) {
                            hasEmittedContentSettled = true
                        }
                    }
                }
            }
    }

    LaunchedEffect(state) {
        // collectLatest cancels the pending frame waits if scrolling starts again before two
        // frames pass.
        snapshotFlow { state.isScrollInProgress }
            .collectLatest { settling ->
                if (!settling) {
                    androidx.compose.runtime.withFrameNanos { Unit }
                    androidx.compose.runtime.withFrameNanos { Unit }
                }
            }
    }

    HorizontalPager(
        state = state,
        modifier = Modifier
            .fillMaxSize()
            .nestedScroll(nestedScrollConnection)
            .homeTraceMeasure("Home:Pager.measure"),
        pageSpacing = MyukoTheme.paddings.mediumLarge,
        key = remember(categories) {
            { page -> homePagerKey(categories, page) }
        }
    ) { page ->
        val category = categories.getOrNull(page) ?: return@HorizontalPager
        // Categories without an entry render as Idle and fall back to defaultContent.
        val categoryState = categoryContents[category.id] ?: CategoryContentState.Idle
        val content = contents[category.id] ?: defaultContent
        CompositionLocalProvider(
            LocalHomeBannerActive provides (page == currentPage),
        ) {
            HomeCategoryPage(
                categoryId = category.id,
                isCurrentPage = page == currentPage,
                contentState = categoryState,
                headerHeight = headerHeight,
                content = content,
                onEvent = onEvent,
                contentInsets = homeImmersivePageInsets(
                    layout = pagerLayout,
                    categoryId = category.id,
                    hasReadyContent = categoryState is CategoryContentState.Content,
                    bottomInset = pageBottomInset,
                ),
                splashOverlayCompleted = splashCompleted,
            )
        }
    }
}
