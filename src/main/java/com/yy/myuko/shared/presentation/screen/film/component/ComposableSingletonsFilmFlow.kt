/*
 * Holds composable lambdas used by FilmFlow on one object, so each lambda is built once when the
 * object initializes and every caller reuses the same instance.
 */
@file:Suppress(
  "ktlint:standard:property-naming",
  "ktlint:standard:max-line-length",
)

package com.yy.myuko.shared.presentation.screen.film.component

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.yy.myuko.business.skins.ui.SkinsLoadingType
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.shared.presentation.widget.LoadingIndicatorRow
import com.yy.myuko.shared.presentation.widget.SingleText

// FilmFlow 用到的可组合 lambda 单例：空占位、刷新时的整行加载指示、「去首页逛逛」文案。
internal object ComposableSingletonsFilmFlow {
    /**
     * Grid item content with a LazyGridItemScope receiver, so it can be passed straight to a lazy
     * grid item: a full-width refresh-style loading row padded only vertically, by the theme's
     * medium padding.
     */
    internal val reloadingIndicatorItem: @Composable() (LazyGridItemScope.() -> Unit) = {
        LoadingIndicatorRow(
            modifier = Modifier
                .fillMaxWidth()
                .padding(
                    horizontal = 0.dp,
                    vertical = MyukoTheme.paddings.medium
                ),
            type = SkinsLoadingType.Refresh,
            size = CONTENT_RELOADING_IMAGE_SIZE,
        )
    }

    /**
     * Draws nothing; fits parameters that require a composable when no content should appear.
     */
    internal val emptyContent: @Composable() (() -> Unit) = {
    }

    /**
     * Fixed label text in the anti text-and-icon color, using bodyMedium raised to medium weight.
     */
    internal val goHomeLabel: @Composable() (() -> Unit) = {
        SingleText(
            text = "去首页逛逛",
            color = MyukoTheme.colorScheme.textAndIconColorAnti,
            style = MyukoTheme.typography.bodyMedium.copy(fontWeight = FontWeight.Medium)
        )
    }
}
