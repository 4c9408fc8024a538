/*
 * Draws the choices in a danmaku report form: a grid of six report reasons laid out two per row,
 * and a row for the option to block the user. Both are stateless. The caller passes in the current
 * reason or checked flag and gets every tap through a callback, so nothing on screen changes until
 * the caller passes the new value back in. The grid renders each reason with
 * DanmakuReportReasonItem, which is styled as a single-choice circle with a check mark.
 */
package com.yy.myuko.shared.presentation.screen.episode.component

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.yy.myuko.core.ui.foundation.focus.LocalFocusRingOnlyIndication
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.shared.presentation.screen.episode.comment.ReportReason
import com.yy.myuko.shared.presentation.widget.ICheckbox

/**
 * 举报原因网格：共三行，每行左列、右列各一项
 */
@Composable
fun DanmakuReportReasonGrid(
    reason: ReportReason?,
    onSelectReason: (ReportReason) -> Unit,
    modifier: Modifier = Modifier,
    spacing: Dp = MyukoTheme.paddings.extraHuge,
    itemSize: Dp = 16.dp
) {
    // The reasons are paired in a fixed order, left then right, giving three rows. Because
    // remember has no keys, the list is built once and reused on every recomposition.
    val rows: List<Pair<ReportReason, ReportReason>> = remember {
        listOf(
            ReportReason.Spam to ReportReason.Porn,
            ReportReason.Abuse to ReportReason.Spoiler,
            ReportReason.Mislead to ReportReason.Other
        )
    }
    // spacedBy puts the spacing only between rows, so there is no gap above the first row or below
    // the last.
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(spacing),
        horizontalAlignment = Alignment.Start
    ) {
        // Each Pair is split into its left and right reason, which become the two columns of one
        // Row.
        rows.forEach { (left, right) ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                // Both items use weight(1f), so each takes exactly half of the row width whatever
                // its text length, and the right column lines up across rows. When reason is null
                // no item is selected. Tapping the selected item sends the same reason again, so
                // this grid never clears a selection.
                DanmakuReportReasonItem(
                    reason = left,
                    selected = reason == left,
                    onClick = { onSelectReason(left) },
                    modifier = Modifier.weight(1f),
                    size = itemSize
                )
                DanmakuReportReasonItem(
                    reason = right,
                    selected = reason == right,
                    onClick = { onSelectReason(right) },
                    modifier = Modifier.weight(1f),
                    size = itemSize
                )
            }
        }
    }
}

/**
 * One reason entry. The whole row, both circle and label, is the click target, and the press
 * indication comes from LocalFocusRingOnlyIndication.
 */
@Composable
fun DanmakuReportReasonItem(
    reason: ReportReason,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    size: Dp = 16.dp
) {
    val colors = MyukoTheme.colorScheme
    
    Row(
        modifier = modifier
            .clickable(
                interactionSource = null,
                indication = LocalFocusRingOnlyIndication.current,
                enabled = true,
                onClick = onClick
            ),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // When selected, the circle is filled with the brand colour and has a border of the same
        // colour. When unselected, it is transparent with a componentBorder outline.
        Box(
            modifier = Modifier
                .size(size)
                .clip(CircleShape)
                .background(if (selected) colors.brandColor else Color.Transparent)
                .border(1.dp, if (selected) colors.brandColor else colors.componentBorder, CircleShape),
            contentAlignment = Alignment.Center
        ) {
            if (selected) {
                // The check mark is 60% of the circle, so the default 16.dp gives a 9.6.dp icon.
                Icon(
                    imageVector = Icons.Filled.Check,
                    contentDescription = null,
                    modifier = Modifier.size(size * 0.6f),
                    tint = Color.White
                )
            }
        }
        Spacer(modifier = Modifier.width(MyukoTheme.paddings.medium))
        Text(
            text = reason.text,
            color = colors.textAndIconColorPrimary,
            style = MyukoTheme.typography.bodyMedium
        )
    }
}

/**
 * 拉黑该用户 行：左侧 [ICheckbox] + 文案
 */
@Composable
fun ReportBlockUserRow(
    checked: Boolean,
    onBlockUserChanged: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    size: Dp = 16.dp
) {
    val colors = MyukoTheme.colorScheme
    // The interaction source is remembered so the same instance stays with the row across
    // recompositions.
    val interactionSource = remember { MutableInteractionSource() }
    val indication = LocalFocusRingOnlyIndication.current
    // toggleable makes the whole row act as a checkbox for accessibility. A tap anywhere calls
    // onBlockUserChanged with the opposite of checked, for example true when checked is false.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .toggleable(
                value = checked,
                interactionSource = interactionSource,
                indication = indication,
                role = Role.Checkbox,
                onValueChange = onBlockUserChanged
            ),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // ICheckbox gets the same callback as the row, so the box and the row report changes
        // through one path.
        ICheckbox(
            checked = checked,
            onCheckedChange = onBlockUserChanged,
            modifier = Modifier.size(size),
            shape = MyukoTheme.shapes.extraSmall,
            checkedColor = colors.brandColor,
            uncheckedColor = colors.componentBorder
        ) { isChecked ->
            if (isChecked) {
                // The check uses the anti text/icon colour so it stands out against the
                // brand-coloured fill.
                Icon(
                    imageVector = Icons.Filled.Check,
                    contentDescription = null,
                    modifier = Modifier.size(size * 0.6f),
                    tint = colors.textAndIconColorAnti
                )
            }
        }
        Spacer(Modifier.width(MyukoTheme.paddings.medium))
        Text(
            text = "拉黑该用户",
            color = colors.textAndIconColorPrimary,
            style = MyukoTheme.typography.bodyMedium
        )
    }
}
