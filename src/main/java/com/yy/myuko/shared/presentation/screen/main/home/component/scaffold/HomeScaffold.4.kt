package com.yy.myuko.shared.presentation.screen.main.home.component.scaffold

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.yy.myuko.core.ui.foundation.widgets.EdgeDisplayState
import com.yy.myuko.core.ui.foundation.widgets.LodeEdge
import com.yy.myuko.shared.presentation.screen.main.home.CategoryContentState
import com.yy.myuko.shared.presentation.screen.main.home.HomeAction
import com.yy.myuko.shared.presentation.screen.main.home.LocalHomeVipDockState
import com.yy.myuko.shared.presentation.screen.main.home.component.banner.LocalHomeBannerRefreshEpoch
import com.yy.myuko.shared.presentation.screen.main.home.model.CategoryContentUiModel
import com.yy.myuko.shared.presentation.widget.AppEdgeIndicator

/**
 * Content composed outside the provider below sees no footer.
 */
private val LocalHomeLoadMoreFooter: ProvidableCompositionLocal<HomeLoadMoreFooter?> =
    compositionLocalOf { null }

private fun loadMoreCategory(
    state: CategoryContentState,
    onAction: (HomeAction) -> Unit,
    categoryId: String,
): Boolean {
    // After a failed load-more, nothing is dispatched and false tells the caller no request was
    // made.
    if (isLoadMoreFailed(state)) {
        return false
    }
    onAction(HomeAction.Content.LoadMore(categoryId))
    return true
}

private fun handlePullRelease(
    canPull: Boolean,
    released: Boolean,
    onAction: (HomeAction) -> Unit,
    categoryId: String,
    epoch: MutableIntState,
    phase: MutableState<HomePullRefreshPhase>,
): Boolean {
    if (!canPull) {
        return false
    }
    // The epoch is bumped for every accepted pull, including released ones, before the phase moves
    // on.
    epoch.intValue += 1
    phase.value = onPullAccepted(phase.value, released)
    // The pull is accepted either way; the refresh is only dispatched when not released.
    if (released) {
        return true
    }

    onAction(HomeAction.Content.Refresh(categoryId, true))
    return true
}

@Composable
private fun AppEdgeIndicatorLayer(
    edgeOffset: Float,
    modifier: Modifier,
    lodeEdge: LodeEdge,
    displayState: EdgeDisplayState,
    size: Dp,
) {
    Box(
        // The bottom indicator is lifted by the edge offset and tagged for tests.
        modifier =
            if (lodeEdge == LodeEdge.Bottom) {
                Modifier.offset(y = (-edgeOffset).dp).testTag("home-bottom-edge-indicator")
            } else {
                modifier
            },
        contentAlignment = Alignment.TopStart,
    ) {
        AppEdgeIndicator(lodeEdge, displayState)
    }
}

@Composable
private fun homeCategoryPageContent(
    onAction: (HomeAction) -> Unit,
    categoryId: String,
    hasLoadMore: Boolean,
    state: CategoryContentState,
    refreshEpoch: MutableIntState,
    model: CategoryContentUiModel,
    contentSlot: @Composable (
        modifier: Modifier,
        data: CategoryFlowData,
    ) -> Unit,
) {
    // Holding onAction in updated state lets the loadMore lambda below be remembered per category
    // only, yet still call the latest onAction after recomposition.
    val onActionState = rememberUpdatedState(onAction)
    val loadMore =
        remember(categoryId) {
            {
                onActionState.value(HomeAction.Content.LoadMore(categoryId))
            }
        }
    // The footer is null when load-more is off or no footer state applies, which matches the
    // local's default.
    val loadMoreFooter =
        if (!hasLoadMore) {
            null
        } else {
            homeLoadMoreFooterState(state)?.let { footerState ->
                HomeLoadMoreFooter(footerState, loadMore)
            }
        }
    val vipDockState = LocalHomeVipDockState.current
    val edgeConnection = vipDockState?.edgeConnection
    CompositionLocalProvider(
        LocalHomeLoadMoreFooter provides loadMoreFooter,
        LocalHomeBannerRefreshEpoch provides refreshEpoch.intValue,
    ) {
        Box(
            modifier =
                if (edgeConnection != null) {
                    Modifier.nestedScroll(edgeConnection)
                } else {
                    Modifier
                },
            contentAlignment = Alignment.TopStart,
            propagateMinConstraints = true,
        ) {
            val animatedOnLoad =
                remember(onAction, categoryId) {
                    {
                        onAction(HomeAction.Content.Load(categoryId))
                    }
                }
            CategoryContentAnimated(
                state,
                model,
                contentSlot,
                animatedOnLoad,
            )
        }
    }
}

private fun refreshCategory(
    onAction: (HomeAction) -> Unit,
    categoryId: String,
) {
    onAction(HomeAction.Content.Refresh(categoryId, true))
}
