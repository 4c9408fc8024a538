package com.yy.myuko.shared.presentation.screen.episode

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.text.TextLayoutResult

/** 骨架屏 Tab 的计数标：排好的数字、含内边距的底板大小，以及数字在底板内的偏移（px）。 */
class EnterTabBadge(
    val text: TextLayoutResult,
    val size: Size,
    val textOffset: Offset,
)
