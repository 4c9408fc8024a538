/*
 * Keeps shared composable lambdas for the skip panel: two range slider thumb renderers, a label
 * for a row slot, and a preview of the skip settings content.
 */
package com.yy.myuko.shared.presentation.screen.episode.player.panel

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.RangeSliderState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.shared.domain.playback.model.SkipConfiguration

@Suppress("ktlint:standard:function-naming")
internal object `ComposableSingletons$SkipPanelKt` {
    /**
     * Ignores the slider state and draws a transparent SkipRangeThumb, so the thumb looks the same
     * at every position.
     */
    val `lambda$203536763`: @Composable (RangeSliderState) -> Unit =
        @Composable { _: RangeSliderState -> SkipRangeThumb(Color.Transparent) }

    /**
     * Draws exactly what the lambda above draws; the two differ only in the name they are stored
     * under.
     */
    val `lambda$_873968177`: @Composable (RangeSliderState) -> Unit =
        @Composable { _: RangeSliderState -> SkipRangeThumb(Color.Transparent) }

    /**
     * The label takes LocalContentColor, so it follows the content colour of the component around
     * it.
     */
    val `lambda$55018424`: @Composable RowScope.() -> Unit =
        @Composable { Text(text = "完成", color = LocalContentColor.current, style = MyukoTheme.typography.labelLarge) }

    // Preview content for the skip settings panel
    private val `lambda$2135335591`: @Composable ColumnScope.() -> Unit =
        @Composable { SkipSettingsContent(
            configuration = SkipConfiguration(true),
            isCompleteControl = true,
            onConfigurationUpdate = {},
            modifier = Modifier.padding(MyukoTheme.paddings.huge)
        ) }
}
