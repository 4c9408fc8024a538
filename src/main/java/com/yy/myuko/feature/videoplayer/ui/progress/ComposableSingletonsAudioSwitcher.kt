package com.yy.myuko.feature.videoplayer.ui.progress

import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * Created once and shared by all callers, so these lambdas take everything that varies as
 * parameters.
 */
internal object ComposableSingletonsAudioSwitcher {
    // Compact track label, falls back to a generic title when nothing is selected.
    internal val selectedTrackLabel = @Composable { presentation: AudioPresentation? ->
        val displayName = remember(presentation) { presentation?.displayName ?: "音轨" }
        // The 64.dp cap plus one ellipsized line keeps long track names from widening the control.
        Text(
            text = displayName,
            modifier = Modifier.widthIn(max = 64.dp),
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }

    // Menu item label; a null presentation stands for automatic selection.
    internal val trackMenuItemLabel = @Composable { presentation: AudioPresentation? ->
        if (presentation == null) {
            Text(text = "自动")
        } else {
            Text(
                text = presentation.displayName,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
    }
}
