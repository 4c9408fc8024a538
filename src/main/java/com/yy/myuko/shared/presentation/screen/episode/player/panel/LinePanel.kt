/*
 * Shows a side sheet that lists play sources under an icon-and-label header, inside a padded
 * column that scrolls vertically. A row is highlighted when its playerCode equals
 * selectedPlayerCode. Tapping a row reports that code and then asks for dismissal, so every
 * selection closes the sheet. The caller owns the list, the current selection and the visibility,
 * and this function holds no state of its own.
 */
package com.yy.myuko.shared.presentation.screen.episode.player.panel

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.feature.videoplayer.ui.sheet.SideSheetLayout
import com.yy.myuko.shared.presentation.res.icon.AppIcons
import com.yy.myuko.shared.presentation.res.icon.PlaySource
import com.yy.myuko.shared.presentation.screen.episode.layout.narrowfull.panel.VerticalPlaySourcePanelItem

/**
 * 播放源选择侧边面板。
 *
 * 选中某个播放源后回调 [onPlaySourceSelected] 并关闭面板。
 */
@Composable
fun LinePanel(
    onDismissRequest: () -> Unit,
    items: List<VerticalPlaySourcePanelItem>,
    selectedPlayerCode: String? = null,
    onPlaySourceSelected: (String) -> Unit = {},
) {
    // The sheet's own dismiss request goes straight to the caller, the same callback a row tap
    // fires after reporting its choice.
    SideSheetLayout(
        onDismissRequest = onDismissRequest,
    ) {
        // verticalScroll comes after both paddings, so the padding stays fixed outside the
        // scrolling area and only the content moves.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(top = MyukoTheme.paddings.extraColossal)
                .padding(
                    start = 112.dp,
                    end = 58.dp,
                )
                .verticalScroll(rememberScrollState())
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    imageVector = AppIcons.PlaySource,
                    tint = Color.White,
                    contentDescription = null,
                )
                Spacer(Modifier.width(MyukoTheme.paddings.extraSmall))
                Text(
                    text = "播放源",
                    color = Color.White,
                    style = MyukoTheme.typography.bodyMedium,
                )
            }
            Spacer(Modifier.height(MyukoTheme.paddings.extraLarge))
            // With the default null selectedPlayerCode, no row is highlighted, because each row's
            // playerCode is a non-null String. Items that share a playerCode are all highlighted
            // together.
            items.forEach { item ->
                PanelRow(
                    label = item.title,
                    selected = item.playerCode == selectedPlayerCode,
                    onClick = {
                        onPlaySourceSelected(item.playerCode)
                        onDismissRequest()
                    },
                )
                // This gap is added after every row, including the last, so the end of the
                // scrolling content has trailing space.
                Spacer(Modifier.height(MyukoTheme.paddings.medium))
            }
        }
    }
}
