/*
 * Immutable inputs for VerticalSeekTip: drag direction and preformatted time strings.
 */
package com.yy.myuko.feature.videoplayer.ui.vertical

data class VerticalSeekTipState(
  val direction: DragDirection,
  val currentTimeText: String,
  val totalTimeText: String,
)
