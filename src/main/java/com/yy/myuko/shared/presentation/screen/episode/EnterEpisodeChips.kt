package com.yy.myuko.shared.presentation.screen.episode

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextLayoutResult

/** 骨架屏集数行里的一个集数块：集数下标、排好的标签、宽度（px）与是否选中。 */
class EnterEpisodeChip(
    val index: Int,
    val text: TextLayoutResult,
    val width: Float,
    val selected: Boolean,
)

/**
 * 量好的集数块（按集数顺序），从 [targetIndex] 所在块起排；[reachesEnd] 为真时列表已到最后一集。
 * 间距、描边宽度为 px；选中块带 [wave]。
 */
class EnterEpisodeChips(
    val chips: List<EnterEpisodeChip>,
    val targetIndex: Int,
    val reachesEnd: Boolean,
    val gap: Float,
    val borderWidth: Float,
    val selectedBg: Color,
    val selectedBorder: Color,
    val normalBg: Color,
    val wave: EnterChipWave?,
)
