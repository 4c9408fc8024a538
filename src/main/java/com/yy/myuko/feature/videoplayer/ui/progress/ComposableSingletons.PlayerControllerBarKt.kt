/*
 * Holds fixed composable lambdas for the player controller bar: white text labels for row buttons,
 * empty row contents, a one-line danmaku hint, and icons for the action buttons. Each one is an
 * object-level val, so it is built once and the same instance is passed on every recomposition.
 * Only the hint holds state, through remember.
 */
package com.yy.myuko.feature.videoplayer.ui.progress

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Send
import androidx.compose.material3.Icon
import androidx.compose.material3.SliderState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.yy.myuko.core.ui.foundation.icons.rounded.SettingsSuggest
import com.yy.myuko.core.ui.foundation.icons.rounded.SkipNext

internal object `ComposableSingletons$PlayerControllerBarKt` {
    // Episode-list button label.
    internal val `lambda$1507788572`: @Composable RowScope.() -> Unit = {
        Text(
            text = "选集",
            color = Color.White,
        )
    }

    // Intro/outro button label.
    internal val `lambda$-1580394296`: @Composable RowScope.() -> Unit = {
        Text(
            text = "片头/尾",
            color = Color.White,
        )
    }

    /**
     * Empty row content: any slot given this lays out no children.
     */
    internal val `lambda$-827124992`: @Composable RowScope.() -> Unit = {}

    internal val `lambda$-758923330`: @Composable RowScope.() -> Unit = {}

    // Danmaku input hint, picked once and kept across recompositions.
    private val `lambda$29089856` = @Composable {
        // remember has no keys, so a new random hint is drawn only when this call site leaves and
        // re-enters composition.
        val placeholder = remember { PlayerControllerDefaults.randomDanmakuPlaceholder() }
        // Ellipsis together with maxLines = 1 keeps a long hint on a single truncated line instead
        // of wrapping.
        Text(
            text = placeholder,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }

    internal val `lambda$186026379`: @Composable RowScope.() -> Unit = {}

    /**
     * No color is passed, unlike the white labels above, so this text takes the surrounding
     * content color.
     */
    private val `lambda$246748437`: @Composable RowScope.() -> Unit = {
        Text("取消")
    }

    private val `lambda$1967074705` = @Composable {
        // contentDescription gives screen readers a label for an icon that has no visible text.
        Icon(
            imageVector = Icons.Rounded.SettingsSuggest,
            contentDescription = "弹幕设置",
        )
    }

    private val `lambda$-967925338` = @Composable {
        // The fixed 36.dp size makes this icon larger than the others here, which keep Icon's
        // default size.
        Icon(
            imageVector = Icons.Rounded.SkipNext,
            contentDescription = "下一集",
            modifier = Modifier.size(36.dp),
        )
    }

    // Empty slider thumb.
    internal val `lambda$-1181594330` = @Composable { _: SliderState -> }

    /**
     * Another white label, matching the other bar buttons.
     */
    internal val `lambda$-2112128274`: @Composable RowScope.() -> Unit = {
        Text(
            text = "播放源",
            color = Color.White,
        )
    }

    private val `lambda$-393211094` = @Composable {
        // The auto-mirrored Send arrow flips direction in right-to-left layouts.
        Icon(
            imageVector = Icons.AutoMirrored.Rounded.Send,
            contentDescription = "发送",
        )
    }
}
