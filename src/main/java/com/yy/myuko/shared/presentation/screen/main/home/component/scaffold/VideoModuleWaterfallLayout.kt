package com.yy.myuko.shared.presentation.screen.main.home.component.scaffold

/**
 * 瀑布流整体版面：各 item 的摆放位置与整体高度。
 */
internal data class VideoModuleWaterfallLayout(
  val placements: List<VideoModuleWaterfallPlacement>,
  val height: Int,
)
