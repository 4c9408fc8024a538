package com.yy.myuko.shared.presentation.screen.episode.player.panel

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.yy.myuko.core.ui.foundation.focus.LocalFocusRingOnlyIndication
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.shared.presentation.res.icon.AppIcons
import com.yy.myuko.shared.presentation.res.icon.closeSmall
import com.yy.myuko.shared.presentation.res.icon.PlaySkip

/**
 * Shared by the close button and the toggle row's minimum height, so both keep the same height.
 */
private val SkipPanelCloseButtonSize = 32.dp

@Composable
private fun SkipPanelCloseButton(
    onClick: () -> Unit
) {
    // Kept across recompositions so the focus indication is tied to the same interaction stream.
    val interactionSource = remember {
        MutableInteractionSource()
    }
    // The icon is pinned to the end and then pushed outward by a small padding. The offset moves
    // only the drawing, so the 32dp tap target is unchanged while the glyph sits nearer the edge.
    Box(
        modifier = Modifier
            .size(SkipPanelCloseButtonSize)
            .clickable(
                interactionSource = interactionSource,
                indication = LocalFocusRingOnlyIndication.current,
                role = Role.Button,
                onClick = onClick
            )
            .semantics { contentDescription = "完成" },
        contentAlignment = Alignment.CenterEnd
    ) {
        // Decorative, because the Box already sets the spoken label.
        Icon(
            imageVector = AppIcons.closeSmall,
            contentDescription = null,
            modifier = Modifier
                .offset(x = MyukoTheme.paddings.small)
                .size(MyukoTheme.paddings.giant),
            tint = MyukoTheme.colorScheme.textAndIconColorAnti
        )
    }
}

@Composable
private fun SkipPanelHeader(
    checked: Boolean,
    enabled: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    onCloseClick: () -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .semantics { contentDescription = "片头片尾面板标题区" },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The whole row is the tap target for the switch, not just the indicator. When
            // `enabled` is false, taps do nothing and `onCheckedChange` is never called.
            Row(
                modifier = Modifier
                    .weight(1f)
                    .heightIn(min = SkipPanelCloseButtonSize)
                    .semantics { contentDescription = "自动跳过片头片尾" }
                    .toggleable(
                        value = checked,
                        enabled = enabled,
                        role = Role.Switch,
                        onValueChange = onCheckedChange
                    ),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(
                    imageVector = AppIcons.PlaySkip,
                    contentDescription = null,
                    modifier = Modifier.size(MyukoTheme.paddings.huge),
                    tint = MyukoTheme.colorScheme.textAndIconColorAnti
                )
                Spacer(modifier = Modifier.width(MyukoTheme.paddings.extraSmall))
                Text(
                    text = "跳过片头/尾",
                    color = MyukoTheme.colorScheme.textAndIconColorAnti,
                    style = MyukoTheme.typography.bodyMedium.copy(
                        lineHeight = 20.sp
                    )
                )
                // Takes up the leftover width so the indicator stays at the row's end whatever the
                // label length.
                Spacer(modifier = Modifier.weight(1f))
                // Drawing only. The checked state is exposed through the row's Switch role.
                SkipToggleIndicator(
                    checked,
                    enabled
                )
            }
            Spacer(modifier = Modifier.width(MyukoTheme.paddings.medium))
            SkipPanelCloseButton(onClick = onCloseClick)
        }
        // Sits outside the toggle row, so tapping the hint does not flip the switch.
        Text(
            text = "配置后将在下次观看时生效",
            color = MyukoTheme.colorScheme.textAndIconColorSecondary,
            style = MyukoTheme.typography.labelLarge.copy(
                lineHeight = 20.sp
            )
        )
    }
}
