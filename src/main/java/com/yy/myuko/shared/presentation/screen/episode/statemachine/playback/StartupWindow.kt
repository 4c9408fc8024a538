package com.yy.myuko.shared.presentation.screen.episode.statemachine.playback

import kotlin.time.TimeMark

/**
 * 一轮启动圈截止：[deadlineWallMs] 为墙钟截止时间，[deadlineMark] 为单调时钟截止标记（可空），
 * [armId] 为本次武装流水号。
 */
data class StartupWindow(
    val deadlineWallMs: Long,
    val deadlineMark: TimeMark?,
    val armId: Long,
)
