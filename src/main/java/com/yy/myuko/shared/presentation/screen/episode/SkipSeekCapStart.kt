package com.yy.myuko.shared.presentation.screen.episode

/** 跳过 seek 的起点记录：tag、播放代次、目标位置与开始时刻。 */
data class SkipSeekCapStart(val tag: String, val generation: Long, val targetMs: Long, val startedAtMs: Long)
