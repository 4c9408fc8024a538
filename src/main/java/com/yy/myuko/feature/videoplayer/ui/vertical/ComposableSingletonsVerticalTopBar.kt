package com.yy.myuko.feature.videoplayer.ui.vertical

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.feature.videoplayer.ui.icon.PlayArrowLeft
import com.yy.myuko.feature.videoplayer.ui.icon.PlayMore

// Shared, capture-free composable content used by the vertical top bar.
internal object `ComposableSingletons$VerticalTopBarKt` {
    // Back navigation icon.
    internal val `lambda$1520500419`: @Composable () -> Unit = {
        Icon(
            PlayArrowLeft,
            contentDescription = "返回",
            tint = MyukoTheme.colorScheme.textAndIconColorPrimary
        )
    }

    // Label for the playback source action button.
    internal val `lambda$773836082`: @Composable RowScope.() -> Unit = {
        TopBarActionLabel("播放源")
    }

    // "More" menu icon.
    internal val `lambda$1347800620`: @Composable () -> Unit = {
        Icon(
            PlayMore,
            contentDescription = "更多",
            tint = MyukoTheme.colorScheme.textAndIconColorPrimary
        )
    }
}
