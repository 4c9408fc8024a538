/*
 * Draws a page's top bar. NavBar is TitleBar with the left slot fixed to the Return icon, which
 * calls onBack. TitleBar layers its parts in one Box and anchors each by alignment: the left icon
 * at the start, the title at the centre, and the right-hand row at the end.
 */
package com.yy.myuko.shared.presentation.widget

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.shared.presentation.res.icon.AppIcons
import com.yy.myuko.shared.presentation.res.icon.Return

/** A page's top bar: back arrow, centred one-line title, and optional content at the right. */
@Composable
fun NavBar(
    title: String,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    rightContent: @Composable () -> Unit = {},
) = TitleBar(
    title = title,
    modifier = modifier,
    leftIcon = AppIcons.Return,
    onLeftClick = onBack,
    rightContent = rightContent,
)

/** A top bar with an optional icon on each side of a centred one-line title. */
@Composable
fun TitleBar(
    title: String,
    modifier: Modifier = Modifier,
    leftIcon: ImageVector? = null,
    rightIcon: ImageVector? = null,
    onLeftClick: () -> Unit = {},
    onRightClick: () -> Unit = {},
    rightContent: @Composable () -> Unit = {},
) {
    // In a Box the children overlap, so each child below places itself with align inside this
    // 44dp-high, padded strip.
    Box(modifier.fillMaxWidth().height(44.dp).padding(horizontal = MyukoTheme.paddings.medium)) {
        // With no left icon nothing is drawn at the start, and onLeftClick is never reached.
        if (leftIcon != null) {
            Icon(
                leftIcon, contentDescription = null, tint = MyukoTheme.colorScheme.textAndIconColorPrimary,
                modifier = Modifier.align(Alignment.CenterStart).size(24.dp).clickable(onClick = onLeftClick),
            )
        }
        // The title is centred on the whole bar, not on the space left between the icons. The
        // equal 40dp on each side keeps it clear of a 24dp icon and keeps it centred whichever
        // icons are present. A long title is cut to one line with an ellipsis.
        SingleText(
            text = title,
            modifier = Modifier.align(Alignment.Center).padding(horizontal = 40.dp),
            color = MyukoTheme.colorScheme.textAndIconColorPrimary,
            textAlign = TextAlign.Center,
            style = MyukoTheme.typography.titleMedium,
        )
        // rightContent comes first, so a rightIcon always sits at the far end, after any custom
        // content.
        Row(Modifier.align(Alignment.CenterEnd), verticalAlignment = Alignment.CenterVertically) {
            rightContent()
            if (rightIcon != null) {
                Icon(
                    rightIcon, contentDescription = null, tint = MyukoTheme.colorScheme.textAndIconColorPrimary,
                    modifier = Modifier.size(24.dp).clickable(onClick = onRightClick),
                )
            }
        }
    }
}
