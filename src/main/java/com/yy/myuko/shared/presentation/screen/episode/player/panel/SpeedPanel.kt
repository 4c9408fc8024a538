/*
 * Shows a playback-speed picker inside a side sheet: a white icon-and-title header followed by one
 * row per speed option, inside a scrolling column. By default the options are playbackSpeedOptions
 * in reverse order, each labelled with its value followed by "X". The highlighted row is chosen
 * only by its position in the list. Tapping a row first passes that row's float value to onClick
 * and then closes the panel.
 */
package com.yy.myuko.shared.presentation.screen.episode.player.panel

import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.feature.videoplayer.ui.sheet.SideSheetLayout
import com.yy.myuko.shared.presentation.res.icon.AppIcons
import com.yy.myuko.shared.presentation.res.icon.PlaySpeed
import com.yy.myuko.shared.presentation.screen.episode.model.SpeedUiModel
import com.yy.myuko.shared.presentation.screen.episode.model.playbackSpeedOptions

/**
 * 倍速选择面板（侧边面板）。
 *
 * @param list        速度列表（默认为 playbackSpeedOptions 倒序）
 * @param selectedIndex 当前选中索引（默认为 0）
 * @param onClick     点击某速度时回调，随后关闭面板
 */
@Composable
fun SpeedPanel(
    onDismissRequest: () -> Unit,
    list: List<SpeedUiModel> = playbackSpeedOptions
        .asReversed()
        .map { SpeedUiModel("${it}X", it.toFloat()) },
    selectedIndex: Int = 0,
    onClick: (Float) -> Unit,
) {
    // The sheet gets the same onDismissRequest that each row calls after a tap, so both closing
    // paths run the caller's one dismiss handler.
    SideSheetLayout(
        onDismissRequest = onDismissRequest
    ) {
        // The vertical scroll keeps the last options reachable when the list is taller than the
        // sheet.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(top = MyukoTheme.paddings.extraColossal)
                .padding(start = 112.dp, end = 58.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // 标题行
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                Icon(
                    imageVector = AppIcons.PlaySpeed,
                    contentDescription = null,
                    tint = Color.White
                )
                Spacer(Modifier.width(MyukoTheme.paddings.extraSmall))
                Text(
                    text = "视频倍速",
                    color = Color.White,
                    style = MyukoTheme.typography.bodyMedium
                )
            }
            Spacer(Modifier.height(MyukoTheme.paddings.extraLarge))

            // 列表项
            list.forEachIndexed { idx, item ->
                val label = item.label
                // Selection compares positions, not speeds; with the default reversed list, index
                // 0 highlights the last entry of playbackSpeedOptions, and an index outside the
                // list highlights no row.
                val selected = idx == selectedIndex

                // The click lambda is remembered with onClick, item and onDismissRequest as keys,
                // so each row's lambda is rebuilt only when one of these changes.
                PanelRow(
                    label = label,
                    selected = selected,
                    onClick = remember(onClick, item, onDismissRequest) {
                        {
                            // The speed is reported before the dismiss call, so the caller gets
                            // the new value before the panel closes.
                            onClick(item.value)
                            onDismissRequest()
                        }
                    }
                )
                // The spacer also follows the last row.
                Spacer(Modifier.height(MyukoTheme.paddings.medium))
            }
        }
    }
}
