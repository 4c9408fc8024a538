/*
 * Draws the loading indicator for the top or bottom edge of a list, choosing among a skin-aware
 * image wrapper, a loading row and the shared default edge indicator. AppEdgeIndicator picks the
 * branch from the edge, display state and scale. DefaultAppEdgeIndicator puts the spinner either
 * beside the indicator in a row or inside its loading slot. DefaultEdgeLoadingIcon swaps the
 * spinner for a same-size spacer when content is hidden.
 */
package com.yy.myuko.shared.presentation.widget

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.yy.myuko.business.skins.ui.SkinsAwareLoadingImage
import com.yy.myuko.business.skins.ui.SkinsLoadingType
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.core.ui.foundation.widgets.DefaultEdgeIndicator
import com.yy.myuko.core.ui.foundation.widgets.EdgeDisplayState
import com.yy.myuko.core.ui.foundation.widgets.LodeEdge
import com.yy.myuko.core.ui.foundation.widgets.RingProgressIndicator

@Composable
fun AppEdgeIndicator(
    lodeEdge: LodeEdge,
    displayState: EdgeDisplayState,
    type: SkinsLoadingType? = SkinsLoadingType.Refresh,
    scale: Float = 1f,
) {
    // Any scale of zero or less hides the spinner but keeps its space. For example, 0.5 shows it
    // and 0f hides it.
    val showContent = scale > 0f
    when {
        // The top edge takes this branch for every display state and scale.
        lodeEdge == LodeEdge.Top -> {
            val height = when (type) {
                SkinsLoadingType.Page -> 120.dp
                SkinsLoadingType.Search -> 100.dp
                SkinsLoadingType.Refresh -> 50.dp
                // Only an explicit null type reaches here, since the default is Refresh, and it
                // throws during composition.
                null -> throw NoWhenBranchMatchedException()
            }
            SkinsAwareLoadingImage(
                type = type,
                size = height,
            ) {
                DefaultAppEdgeIndicator(
                    edge = lodeEdge,
                    edgeDisplayState = displayState,
                    isSkinsMode = true,
                    showContent = showContent,
                )
            }
        }

        // An active bottom edge with scale 0f fails this check and falls through to the default
        // indicator.
        lodeEdge == LodeEdge.Bottom && displayState == EdgeDisplayState.Active && showContent -> {
            LoadingIndicatorRow()
        }

        else -> {
            DefaultAppEdgeIndicator(
                edge = lodeEdge,
                edgeDisplayState = displayState,
                isSkinsMode = false,
                showContent = showContent,
            )
        }
    }
}

@Composable
private fun DefaultAppEdgeIndicator(
    edge: LodeEdge,
    edgeDisplayState: EdgeDisplayState,
    isSkinsMode: Boolean = false,
    showContent: Boolean = true,
) {
    if (isSkinsMode) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.small),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // In the Idle state the row holds only the indicator, with no icon.
            if (edgeDisplayState != EdgeDisplayState.Idle) {
                DefaultEdgeLoadingIcon(showContent = showContent)
            }
            // The slot stays empty and the padding is zero because the row already places the icon
            // and spaces it.
            DefaultEdgeIndicator(
                edge = edge,
                state = edgeDisplayState,
                textStyle = MyukoTheme.typography.bodySmall,
                horizontalPadding = 0.dp,
                loadingIndicator = {},
            )
        }
    } else {
        DefaultEdgeIndicator(
            edge = edge,
            state = edgeDisplayState,
            textStyle = MyukoTheme.typography.bodySmall,
            horizontalPadding = MyukoTheme.paddings.small,
            loadingIndicator = { DefaultEdgeLoadingIcon(showContent = showContent) },
        )
    }
}

@Composable
private fun DefaultEdgeLoadingIcon(showContent: Boolean = true) {
    if (!showContent) {
        // This matches the spinner's 16.dp size so the indicator's width stays the same when
        // content is hidden.
        Spacer(Modifier.size(16.dp))
        return
    }
    RingProgressIndicator(
        modifier = Modifier.size(16.dp),
        color = MyukoTheme.colorScheme.brandColor,
        strokeWidth = 2.dp
    )
}
