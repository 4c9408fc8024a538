package com.yy.myuko.shared.presentation.screen.episode.component

/**
 * 设置面板滑块档位：[value] 为数值，[label] 为显示文案。
 */
internal data class DanmakuSliderStep(
    val value: Float,
    val label: String,
)
