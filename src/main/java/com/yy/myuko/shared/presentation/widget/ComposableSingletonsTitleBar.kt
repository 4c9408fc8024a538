/*
 * Holds two no-op content lambdas and an edit action, which is brand-colored SingleText inside a
 * Box with medium horizontal padding. navBarPreview composes NavBar with a long title, an empty
 * click lambda and editAction as the right content.
 */
package com.yy.myuko.shared.presentation.widget

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme

internal object ComposableSingletonsTitleBarKt {
    internal val firstEmptyContent: @Composable () -> Unit = {}

    internal val secondEmptyContent: @Composable () -> Unit = {}

    private val editAction: @Composable () -> Unit = {
        Box(modifier = Modifier.padding(horizontal = MyukoTheme.paddings.medium)) {
            SingleText("\u7f16\u8f91", color = MyukoTheme.colorScheme.brandColor)
        }
    }

    private val navBarPreview: @Composable ColumnScope.() -> Unit = {
        NavBar("Title Bar".repeat(10), {}, rightContent = editAction)
    }
}
