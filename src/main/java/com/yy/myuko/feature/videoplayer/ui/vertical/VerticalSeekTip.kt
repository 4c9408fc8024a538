/*
 * Draws a one-row seek hint from a VerticalSeekTipState. The row shows a fast-forward or
 * fast-backward icon chosen from the drag direction, then the current time in the primary colour,
 * then "/total" in a dimmer colour.
 */
package com.yy.myuko.feature.videoplayer.ui.vertical

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.feature.videoplayer.ui.icon.PlayFastBackward
import com.yy.myuko.feature.videoplayer.ui.icon.PlayFastForward

@Composable
fun VerticalSeekTip(seekTipState: VerticalSeekTipState, modifier: Modifier = Modifier) {
  Row(modifier = modifier, verticalAlignment = Alignment.CenterVertically) {
    // Any direction other than Forward gets the backward icon.
    val icon = if (seekTipState.direction == DragDirection.Forward) PlayFastForward else PlayFastBackward
    Icon(
      imageVector = icon,
      contentDescription = null,
      tint = MyukoTheme.colorScheme.textAndIconColorPrimary,
    )
    Spacer(Modifier.width(MyukoTheme.paddings.extraSmall))
    Text(
      text = seekTipState.currentTimeText,
      color = MyukoTheme.colorScheme.textAndIconColorPrimary,
      style = MyukoTheme.typography.titleMedium,
    )
    // The slash is added here, so totalTimeText holds only the time: with currentTimeText "01:05"
    // and totalTimeText "24:00" the row reads "01:05/24:00".
    Text(
      text = "/${seekTipState.totalTimeText}",
      color = MyukoTheme.colorScheme.textAndIconColorAverage,
      style = MyukoTheme.typography.titleMedium,
    )
  }
}
