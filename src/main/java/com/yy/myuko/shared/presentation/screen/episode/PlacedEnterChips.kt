package com.yy.myuko.shared.presentation.screen.episode

import androidx.compose.ui.graphics.Outline

/**
 * 摆好位置的集数块：[xs] 为各块相对行左边的 x（px，滚动后可为负），[outlines] 为各块底板轮廓，
 * [borderOutlines] 为选中块的描边轮廓（未选中为 null），均与 [chips] 的块按下标对齐。
 */
class PlacedEnterChips(
    val chips: EnterEpisodeChips,
    val xs: List<Float>,
    val outlines: List<Outline>,
    val borderOutlines: List<Outline?>,
)
