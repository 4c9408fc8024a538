package com.yy.myuko.shared.presentation.screen.episode.layout.narrowfull

/** Read by the episode entry class preload (EpisodeEntryClassPreload_jvmKt) when it loads this file's class. */
const val probe: Int = 0

/**
 * 拖动气泡相对拖动容器的 Y：气泡底边贴在进度条上沿；进度条未测量（0）时改贴指针位置。
 * 结果不小于 0，气泡不会超出容器顶部。
 */
fun verticalSeekTipOffsetY(
    progressBarTopInRootPx: Int,
    containerTopInRootPx: Int,
    tipHeightPx: Int,
    pointerInRootY: Int,
): Int {
    val anchorInRootPx = if (progressBarTopInRootPx > 0) progressBarTopInRootPx else pointerInRootY
    return (anchorInRootPx - containerTopInRootPx - tipHeightPx).coerceAtLeast(0)
}
