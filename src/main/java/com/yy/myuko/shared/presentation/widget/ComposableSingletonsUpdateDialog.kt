/*
 * Provides the update dialog's fixed title lambda and two UpdateDialogContent samples. Both
 * samples pass two version strings, a multi-line notes string, two empty callbacks and a 12.3 MB
 * package size. Only the second sets isForceUpdate to true.
 */
package com.yy.myuko.shared.presentation.widget

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsUpdateDialogKt {
    /**
     * The title is a literal string, not read from resources or the theme.
     */
    internal val dialogTitle: @Composable () -> Unit = {
        Text("\u53d1\u73b0\u65b0\u7248\u672c")
    }

    /**
     * The versions, notes and two no-op callbacks are passed by position. Reordering
     * UpdateDialogContent's parameters would therefore mismatch them without a compile error when
     * types line up; only packageSize is named.
     */
    private val firstContentPreview: @Composable ColumnScope.() -> Unit = {
        UpdateDialogContent(
            "3.5.0",
            "3.1.2",
            "\u66f4\u65b0\u5185\u5bb9\uff1a\n\u00b7 \u65b0\u589e4K\u8d85\u9ad8\u6e05\u753b\u8d28\u9009\u9879\uff0c\u652f\u6301\u66f4\u591a\u8bbe\u5907\uff1b\n\u00b7 \u6dfb\u52a0\u79bb\u7ebf\u7f13\u5b58\u7ba1\u7406\u529f\u80fd\uff0c\u53ef\u6279\u91cf\u5220\u9664\u7f13\u5b58\uff1b\n\u00b7 \u65b0\u589e\"\u6211\u7684\u8ffd\u5267\"\u5206\u7c7b\uff0c\u5feb\u901f\u67e5\u770b\u8ffd\u66f4\u5185\u5bb9\u3002",
            {},
            {},
            packageSize = "12.3 MB"
        )
    }

    /**
     * Kept identical to the first sample apart from the flag, so any visual difference between the
     * two comes from isForceUpdate alone.
     */
    private val secondContentPreview: @Composable ColumnScope.() -> Unit = {
        UpdateDialogContent(
            "3.5.0",
            "3.1.2",
            "\u66f4\u65b0\u5185\u5bb9\uff1a\n\u00b7 \u65b0\u589e4K\u8d85\u9ad8\u6e05\u753b\u8d28\u9009\u9879\uff0c\u652f\u6301\u66f4\u591a\u8bbe\u5907\uff1b\n\u00b7 \u6dfb\u52a0\u79bb\u7ebf\u7f13\u5b58\u7ba1\u7406\u529f\u80fd\uff0c\u53ef\u6279\u91cf\u5220\u9664\u7f13\u5b58\uff1b\n\u00b7 \u65b0\u589e\"\u6211\u7684\u8ffd\u5267\"\u5206\u7c7b\uff0c\u5feb\u901f\u67e5\u770b\u8ffd\u66f4\u5185\u5bb9\u3002",
            {},
            {},
            packageSize = "12.3 MB",
            isForceUpdate = true
        )
    }
}
