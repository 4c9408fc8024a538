/*
 * Stores two composable lambdas as single shared values: one draws the message icon at 20dp with
 * the theme's primary text and icon tint, the other renders MainScreenWidgets.MePage.
 */
package com.yy.myuko.shared.presentation.screen.main.me

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.shared.presentation.res.icon.AppIcons
import com.yy.myuko.shared.presentation.res.icon.message
import com.yy.myuko.shared.presentation.screen.main.MainScreenWidgets

object ComposableSingletonsMePage {
    /**
     * The description "消息中心" is the label accessibility services read for the icon.
     */
    internal val messageIconLambda: @Composable () -> Unit = {
        Icon(
            imageVector = AppIcons.message,
            contentDescription = "消息中心",
            tint = MyukoTheme.colorScheme.textAndIconColorPrimary,
            modifier = Modifier.size(20.dp),
        )
    }

    /**
     * The ColumnScope receiver means this can only be invoked from inside a Column-style content
     * block.
     */
    internal val appPreviewLambda: @Composable ColumnScope.() -> Unit = {
        MainScreenWidgets.MePage()
    }
}
