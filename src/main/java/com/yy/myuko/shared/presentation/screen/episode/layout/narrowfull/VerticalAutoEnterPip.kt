package com.yy.myuko.shared.presentation.screen.episode.layout.narrowfull

import androidx.compose.runtime.Immutable
import androidx.compose.ui.geometry.Rect

import com.yy.myuko.feature.videoplayer.ui.pip.PipAspectRatio

/**
 * 竖版自动进入 PiP 的参数：宽高比与源区域。
 */
@Immutable
data class VerticalAutoEnterPip(
    val aspectRatio: PipAspectRatio?,
    val sourceRect: Rect,
)
