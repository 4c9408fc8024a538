package com.yy.myuko.shared.presentation.screen.episode

/** Texts the episode page shows when the cast entry is blocked; the toast mapper passes them through as they are. */
object CastBlockedCopy {
    const val UNSUPPORTED_DEVICE = "当前设备暂不支持投屏"
    const val START_ONLINE_FIRST = "请先开始在线播放再投屏"

    val ALL: Set<String> = setOf(UNSUPPORTED_DEVICE, START_ONLINE_FIRST)
}
