/*
 * Holds three composable lambdas that serve as fixed slot content: a horizontal media list
 * skeleton, an edge indicator that passes the edge and its display state to AppEdgeIndicator, and
 * a centered loading spinner for a lazy list item. Each is a val on a singleton object, so every
 * access returns the same lambda instance.
 */
package com.yy.myuko.shared.presentation.screen.favoritelist

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.core.ui.foundation.widgets.EdgeDisplayState
import com.yy.myuko.core.ui.foundation.widgets.LodeEdge
import com.yy.myuko.shared.presentation.widget.AppEdgeIndicator
import com.yy.myuko.shared.presentation.widget.HorizontalMediaListSkeleton

object `ComposableSingletons$FavoriteListScreenKt` {
    /**
     * Takes no parameters, so it can only draw the skeleton placeholder.
     */
    internal val `lambda$147210346`: @Composable () -> Unit = {
        HorizontalMediaListSkeleton()
    }

    // The third argument is not used by the indicator.
    internal val `lambda$_841671654`: @Composable (LodeEdge, EdgeDisplayState, Float) -> Unit =
        { lodeEdge, displayState, _ ->
            AppEdgeIndicator(lodeEdge, displayState)
        }

    /**
     * Has LazyItemScope as receiver, so it runs as lazy list item content; the box fills the width
     * with the theme's medium padding, and the spinner is fixed at 24 dp.
     */
    internal val `lambda$313519933`: @Composable LazyItemScope.() -> Unit = {
        Box(
            modifier = Modifier.fillMaxWidth().padding(MyukoTheme.paddings.medium),
            contentAlignment = Alignment.Center,
            content = {
                CircularProgressIndicator(modifier = Modifier.size(24.dp))
            },
        )
    }
}
