package com.yy.myuko.shared.presentation.screen.main.home.component.scaffold

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.core.ui.foundation.widgets.LoadLayoutState
import com.yy.myuko.shared.presentation.screen.main.home.CategoryContentState
import com.yy.myuko.shared.presentation.screen.main.home.HomeAction
import com.yy.myuko.shared.presentation.screen.main.home.HomeState
import com.yy.myuko.shared.presentation.screen.main.home.model.CategoryUiModel
import com.yy.myuko.shared.presentation.widget.ListFooterState

/**
 * Idle counts as first loading, since nothing has been shown yet.
 */
internal fun CategoryContentState.isFirstLoading(): Boolean =
    this is CategoryContentState.Loading || this is CategoryContentState.Idle

internal fun CategoryContentState.isShowingStaleContent(): Boolean = when (this) {
    is CategoryContentState.Content.Loaded -> refreshFailed
    is CategoryContentState.Content.LoadingMore -> refreshFailed
    is CategoryContentState.Content.Refreshing -> refreshFailed
    else -> false
}

internal fun CategoryContentState.isGuessPaginationEnd(): Boolean =
    this is CategoryContentState.Content.Loaded &&
        hasGuessModule &&
        !hasMore &&
        !loadMoreFailed

internal fun CategoryContentState.isLoadMoreFailed(): Boolean =
    this is CategoryContentState.Content.Loaded &&
        loadMoreFailed &&
        canLoadMore

/**
 * Order matters: a failed load-more shows Failed before End or Loading are considered. Loading
 * appears only with a guess module that has more pages; null means no footer.
 */
internal fun CategoryContentState.homeLoadMoreFooterState(): ListFooterState? = when {
    isLoadMoreFailed() -> ListFooterState.Failed
    isGuessPaginationEnd() -> ListFooterState.End
    this is CategoryContentState.Content.Loaded &&
        !loadMoreFailed &&
        hasGuessModule &&
        hasMore -> ListFooterState.Loading

    this is CategoryContentState.Content.LoadingMore &&
        hasGuessModule &&
        hasMore -> ListFooterState.Loading

    else -> null
}

/**
 * Indexes outside categories fall back to a positional key.
 */
internal fun homePagerKey(
    categories: List<CategoryUiModel>,
    index: Int,
): Any = categories.getOrNull(index)?.id ?: "home-page-$index"

@Composable
private fun Modifier.homeRefreshLoadBackground(
    skipBackground: Boolean,
    state: CategoryContentState,
    loadState: LoadLayoutState,
): Modifier {
    if (skipBackground) return this
    // Every Content state fades the backdrop out; Idle, Loading and any other state keep it
    // opaque.
    val targetAlpha =
        if (state is CategoryContentState.Content.Loaded || state is CategoryContentState.Content) {
            0f
        } else {
            1f
        }
    // With bgAlpha at 0.5, the solid colour ends at 0.3 of the height and is fully transparent at
    // 0.5; at 1 the whole area is solid.
    val bgAlpha by animateFloatAsState(
        targetValue = targetAlpha,
        animationSpec = MyukoTheme.motionScheme.feedItemFadeOutSpec,
        label = "loadingBgAlpha",
    )

    // While fading out, the solid part shrinks ahead of the transparent stop.
    var modifier = background(
        Brush.verticalGradient(
            (if (bgAlpha < 1f) bgAlpha * 0.6f else 1f) to MyukoTheme.colorScheme.bgColorSecondaryPage,
            bgAlpha to Color.Transparent,
        ),
    )

    // Adds a top tint only while the refresh indicator is pulled; at progress 1 it fades out by
    // 20% of the height.
    loadState.top?.let { indicatorState ->
        if (indicatorState.distanceFraction > 0f) {
            modifier = modifier.background(
                Brush.verticalGradient(
                    0f to MyukoTheme.colorScheme.bgColorSecondaryPage,
                    indicatorState.progress * 0.2f to Color.Transparent,
                ),
            )
        }
    }
    return modifier
}

// Reports the first user-driven scroll only once.
@Composable
private fun rememberUserScrollObserver(onEvent: (HomeAction) -> Unit): NestedScrollConnection {
    // Keeps the latest callback without recreating the connection, which would reset the reported
    // flag.
    val currentOnEvent = rememberUpdatedState(onEvent)
    // No keys, so the flag survives recomposition and the event fires once per composition
    // lifetime.
    return remember {
        object : NestedScrollConnection {
            private var reported = false

            override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
                if (!reported && source == NestedScrollSource.UserInput) {
                    reported = true
                    currentOnEvent.value(HomeAction.UserInteracted)
                }
                // Observes only; consumes none of the scroll.
                return Offset.Zero
            }
        }
    }
}

internal fun HomeState.toHomeScaffoldState(): HomeScaffoldState = HomeScaffoldState(
    categoriesLoadState,
    categoryIndex,
    categoryContents,
    guides.firstOrNull(),
)

internal val LocalHomeSplashOverlayCompleted =
    staticCompositionLocalOf<Boolean> { true }

private val LocalHomeLoadMoreFooter =
    staticCompositionLocalOf<HomeLoadMoreFooter?> { null }

private val LocalHomeSkeletonShimmer =
    staticCompositionLocalOf<HomeSkeletonShimmer?> { null }
