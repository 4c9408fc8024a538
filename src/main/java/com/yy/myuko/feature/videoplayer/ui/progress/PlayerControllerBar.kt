/*
 * Builds a player control bar whose layout depends on `expanded`. When expanded, the progress
 * slider sits on its own full-width row above the action row, and the middle of the action row
 * holds the danmaku editor. When collapsed, the slider moves into that middle slot and the editor
 * is not shown. The caller supplies each region's content as a `RowScope` slot.
 */
package com.yy.myuko.feature.videoplayer.ui.progress

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.yy.myuko.core.ui.foundation.provider.ProvideTextStyleContentColor
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme

@Composable
fun PlayerControllerBar(
  startActions: @Composable RowScope.() -> Unit,
  centerActions: @Composable RowScope.() -> Unit = {},
  sliderStartActions: @Composable RowScope.() -> Unit = {},
  sliderEndActions: @Composable RowScope.() -> Unit = {},
  progressSlider: @Composable RowScope.() -> Unit,
  danmakuEditor: @Composable RowScope.() -> Unit,
  endActions: @Composable RowScope.() -> Unit,
  expanded: Boolean,
  modifier: Modifier = Modifier,
) {
  val interactionSource = remember { MutableInteractionSource() }
  // Expanded drops the side padding and tightens the vertical padding; collapsed uses the larger
  // theme paddings on both axes.
  val hPadding = if (expanded) 0.dp else MyukoTheme.paddings.huge
  val vPadding = if (expanded) MyukoTheme.paddings.extraSmall else MyukoTheme.paddings.large
  // The clickable has no ripple and an empty `onClick`, so taps on the bar are taken here and do
  // nothing.
  Column(
    modifier =
      modifier
        .clickable(
          interactionSource = interactionSource,
          indication = null,
          onClick = {},
        )
        .padding(horizontal = hPadding, vertical = vPadding),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start,
  ) {
    // `progressSlider` is emitted once in either mode: here when expanded, or in the weighted
    // middle slot of the action row when collapsed.
    if (expanded) {
      Row(
        modifier =
          Modifier.fillMaxWidth()
            .padding(
              horizontal = if (expanded) MyukoTheme.paddings.extraLarge else
                MyukoTheme.paddings.extraSmall
            ),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        sliderStartActions()
        progressSlider()
        sliderEndActions()
      }
    }
    Row(
      horizontalArrangement =
        Arrangement.spacedBy(
          if (expanded) MyukoTheme.paddings.medium else MyukoTheme.paddings.extraSmall
        ),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      Row(verticalAlignment = Alignment.CenterVertically) { startActions() }
      // `weight(1f)` gives the middle slot all the width left after the start and end groups are
      // measured.
      Row(modifier = Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
        if (expanded) {
          // The editor content inherits the `labelLarge` text style and the primary text/icon
          // color.
          ProvideTextStyleContentColor(
            value = MyukoTheme.typography.labelLarge,
            color = MyukoTheme.colorScheme.textAndIconColorPrimary,
          ) {
            danmakuEditor()
          }
        } else {
          progressSlider()
        }
      }
      Row(verticalAlignment = Alignment.CenterVertically) { endActions() }
    }
  }
}
