/*
 * Holds one shared row fragment for episode items: a 12dp audio wave animation in the brand
 * colour, followed by a small theme gap.
 */
package com.yy.myuko.shared.presentation.screen.episode.player.panel

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.yy.myuko.core.ui.foundation.theme.MyukoTheme

/**
 * Stores the composable lambda as a single object value, so it is built once when the object
 * initializes and then reused by every caller.
 */
@Suppress("ktlint:standard:function-naming")
internal object ComposableSingletonsEpisodeItem {
    // Playing indicator shown in front of the episode cell content
    val playingIndicator: @Composable RowScope.() -> Unit =
        @Composable { AudioWaveAnimation(
            color = MyukoTheme.colorScheme.brandColor,
            modifier = Modifier.size(12.dp)
        )
        // Being in RowScope, this spacer sets the horizontal gap between the indicator and the
        // content after it.
        Spacer(modifier = Modifier.width(MyukoTheme.paddings.extraSmall)) }
}
