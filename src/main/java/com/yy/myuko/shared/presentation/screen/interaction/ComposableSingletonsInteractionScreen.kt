/*
 * Fixed composable lambdas for the reply input: a placeholder text plus Cancel and Send button
 * labels. Each is created once and reused wherever it is passed, rather than being rebuilt on
 * every call.
 */
package com.yy.myuko.shared.presentation.screen.interaction

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsInteractionScreen {
    /** 回复输入框占位文字。 */
    val replyPlaceholder: @Composable () -> Unit = @Composable {
        Text(text = "说点什么…")
    }

    /**
     * The label color is read from LocalContentColor, so it follows the content color of the
     * enclosing row.
     */
    val cancelLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(
            text = "取消",
            color = LocalContentColor.current,
        )
    }

    val sendLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(
            text = "发送",
            color = LocalContentColor.current,
        )
    }
}
