/*
 * Building blocks for danmaku settings rows: a title with a hint line under it, and the
 * prevent-overlap row that pairs that label with a switch. The row gives the label all the width
 * the switch leaves, so a long hint wraps rather than pushing the switch out.
 */
package com.yy.myuko.shared.presentation.screen.episode.component

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme

/** Title with a smaller hint line under it. */
@Composable
fun DanmakuSettingLabelWithHint(
    title: String,
    hint: String,
    modifier: Modifier = Modifier,
    titleStyle: TextStyle = MyukoTheme.typography.bodyMedium,
) {
    Column(modifier = modifier) {
        // titleStyle changes only the title; the hint always uses bodySmall in the secondary
        // colour.
        Text(text = title, style = titleStyle, color = MyukoTheme.colorScheme.textAndIconColorPrimary)
        Text(text = hint, style = MyukoTheme.typography.bodySmall, color = MyukoTheme.colorScheme.textAndIconColorSecondary)
    }
}

/** The "防遮挡" switch row of the danmaku settings. */
@Composable
fun DanmakuPreventOverlapRow(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    labelStyle: TextStyle = MyukoTheme.typography.bodyMedium,
) {
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.medium),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) makes the row measure the switch first and give the label whatever width is
        // left.
        DanmakuSettingLabelWithHint(
            title = "防遮挡",
            hint = "弹幕之间互不重叠",
            titleStyle = labelStyle,
            modifier = Modifier.weight(1f),
        )
        // The switch holds no state of its own: checked comes from the caller, and a toggle is
        // only reported through onCheckedChange.
        DanmakuSettingSwitch(checked = checked, onCheckedChange = onCheckedChange)
    }
}
