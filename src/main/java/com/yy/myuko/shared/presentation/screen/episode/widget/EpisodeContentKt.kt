/*
 * Renders two full-screen fallback states for the episode detail screen. The load-error state
 * wraps its content in a pull-to-refresh layout. Inside, a single lazy-list item fills the
 * viewport, shows an optional disabled route preview at the top, and centres an error placeholder
 * in the remaining height. Both pulling down and tapping retry call onRetry. The not-found state
 * centres an empty placeholder whose single button also calls onRetry.
 */
package com.yy.myuko.shared.presentation.screen.episode.widget

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.core.ui.foundation.widgets.VerticalPullTLoadLayout
import com.yy.myuko.core.ui.foundation.widgets.rememberLoadLayoutState
import com.yy.myuko.shared.presentation.res.icon.AppIcons
import com.yy.myuko.shared.presentation.res.icon.EmptyVideoHolder
import com.yy.myuko.shared.presentation.screen.episode.domain.Comment
import com.yy.myuko.shared.presentation.widget.EmptyHint
import com.yy.myuko.shared.presentation.widget.StatusPlaceholder
import com.yy.myuko.shared.presentation.widget.StatusState

@JvmField
val initialValue: Int = 0

// Placeholder comment with empty text fields; all other fields keep their defaults.
private val EmptyDetailComment: Comment = Comment(
    content = "",
    likeCount = 0L,
    creatorName = "",
    creatorId = 0L,
)

@Composable
private fun DetailLoadErrorState(
    message: String,
    refreshing: Boolean,
    onRetry: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Load-more is disabled, so only the pull-down refresh gesture is active.
    val loadLayoutState = rememberLoadLayoutState(enableLoadMore = false)
    // The refresh callback must return a Boolean, so retry is wrapped to run and then return true.
    // Keying on onRetry rebuilds the wrapper only when the retry action changes.
    val onRefresh = remember(onRetry) {
        {
            onRetry()
            true
        }
    }
    VerticalPullTLoadLayout(
        refreshing = refreshing,
        onRefresh = onRefresh,
        modifier = modifier,
        loadLayoutState = loadLayoutState,
        header = { _, _, _ -> ClassicHeader() },
    ) {
        // When no route preview is provided, the column holds only the error placeholder.
        val routePreview = LocalEpisodeRoutePreview.current
        // The content sits in a lazy list with one item that fills the parent, so the pull layout
        // has a scrollable child while the item still covers the whole viewport.
        LazyColumn(modifier = Modifier.fillMaxSize()) {
            item {
                // Filling the parent's size gives the column a bounded height, which weight(1f)
                // below needs in order to split off the space left after the preview.
                Column(
                    modifier = Modifier.fillParentMaxSize(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    if (routePreview != null) {
                        Box(
                            modifier = Modifier
                                .padding(
                                    start = MyukoTheme.paddings.huge,
                                    top = MyukoTheme.paddings.large,
                                    end = MyukoTheme.paddings.huge,
                                )
                                .testTag("detail_load_error_route_preview"),
                            contentAlignment = Alignment.TopStart,
                        ) {
                            // The preview is display-only: it is disabled, score clicks do
                            // nothing, and a null score is shown as an empty string.
                            DetailInfoSection(
                                title = routePreview.title,
                                score = routePreview.score.orEmpty(),
                                onScoreClick = {},
                                enabled = false,
                            )
                        }
                    }
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .weight(1f),
                        contentAlignment = Alignment.Center,
                    ) {
                        // The retry button calls the same onRetry as the pull-refresh gesture.
                        StatusPlaceholder(
                            state = StatusState.Error(
                                onRetry = onRetry,
                                message = message,
                            ),
                        )
                    }
                }
            }
        }
    }
}

/**
 * Centres an empty-state placeholder with a fixed title and a single button whose click is routed
 * to onRetry.
 */
@Composable
private fun DetailNotFoundState(
    onRetry: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Box(
        modifier = modifier,
        contentAlignment = Alignment.Center,
    ) {
        StatusPlaceholder(
            state = StatusState.Empty(
                icon = AppIcons.EmptyVideoHolder,
                title = "资源已下架",
                hint = EmptyHint.Button(
                    text = "返回",
                    onClick = onRetry,
                ),
            ),
        )
    }
}
