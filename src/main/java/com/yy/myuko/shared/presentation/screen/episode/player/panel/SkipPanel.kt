package com.yy.myuko.shared.presentation.screen.episode.player.panel

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.yy.myuko.core.platform.formatDurationMs
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.shared.presentation.widget.smallButtonContentPadding
import com.yy.myuko.shared.presentation.widget.universalButtonColors
import com.yy.myuko.shared.Res
import com.yy.myuko.shared.common_done
import org.jetbrains.compose.resources.stringResource

private val SkipPanelCloseButtonSize = 32.dp
private val LandscapeSkipPanelBottomControllerReserve = 104.dp
private val SkipPanelScrollFadeHeight = 24.dp
private val SkipSettingsLineHeightStyle = LineHeightStyle(
    alignment = LineHeightStyle.Alignment.Center,
    trim = LineHeightStyle.Trim.None
)


// Remembers the user's scroll offset and restores it when the viewport's max scroll changes.
@Composable
private fun KeepUserScrollAcrossViewportChanges(scrollState: ScrollState) {
    // Keyed on scrollState, so a new state starts again from 0.
    var userScroll by remember(scrollState) { mutableIntStateOf(0) }
    LaunchedEffect(scrollState) {
        snapshotFlow { scrollState.value }.collect { value ->
            userScroll = value
        }
    }
    val maxScroll = scrollState.maxValue
    // Keyed on maxScroll, so this runs again each time the viewport or content size changes.
    LaunchedEffect(scrollState, maxScroll) {
        // Capped at the current max, so the target never exceeds the range. For example, a saved
        // offset of 300 with a max of 200 gives a target of 200.
        val target = userScroll.coerceAtMost(maxScroll)
        // Only scrolls forward: a position already at or past the target is left alone. Nothing
        // happens while the content fits and max is 0.
        if (maxScroll > 0 && scrollState.value < target) {
            scrollState.scrollTo(target)
        }
    }
}

@Composable
private fun SkipCurrentPositionText(
    positionMs: () -> Long,
    durationMs: Long
) {
    val bodySmall = MyukoTheme.typography.bodySmall
    // A duration of zero or less is passed as null.
    Text(
        text = formatDurationMs(positionMs(), durationMs.takeIf { it > 0 }),
        style = bodySmall.copy(lineHeight = 20.sp),
        color = MyukoTheme.colorScheme.brandColor
    )
}

@Composable
private fun SkipLocateButton(
    text: String,
    enabled: Boolean,
    onClick: () -> Unit
) {
    val ci = MyukoTheme.colorScheme
    // The border colour is switched by enabled here, because outlinedButtonColors does not set the
    // border.
    OutlinedButton(
        onClick = onClick,
        enabled = enabled,
        shape = MyukoTheme.shapes.small,
        colors = ButtonDefaults.outlinedButtonColors(
            containerColor = Color.Transparent,
            contentColor = ci.brandColor,
            disabledContainerColor = Color.Transparent,
            disabledContentColor = ci.textAndIconColorDisabled
        ),
        border = BorderStroke(1.dp, if (enabled) ci.brandColor else ci.textAndIconColorDisabled),
        contentPadding = smallButtonContentPadding
    ) {
        // The tint reads LocalContentColor, so the icon follows the enabled or disabled content
        // colour. It has no description because the text beside it labels the button.
        Icon(
            imageVector = skipLocateIcon,
            contentDescription = null,
            modifier = Modifier
                .size(14.dp)
                .testTag("skip_locate_icon"),
            tint = LocalContentColor.current
        )
        Spacer(modifier = Modifier.width(4.dp))
        Text(text, color = LocalContentColor.current, style = MyukoTheme.typography.labelLarge)
    }
}

@Composable
fun SkipDoneButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    Button(
        onClick = onClick,
        modifier = modifier,
        shape = MyukoTheme.shapes.small,
        colors = universalButtonColors,
        contentPadding = smallButtonContentPadding
    ) {
        Text(stringResource(Res.string.common_done))
    }
}

private val SkipLocateIconSize = 14.dp
private val SkipLocateIconGap = 4.dp
