package com.yy.myuko.shared.presentation.screen.episode

/** 将要启动的播放是否放行（[ForegroundPlaybackHold.decideStart]）。 */
enum class PlaybackStartDecision {
    /** 放行。 */
    Start,

    /** 页面未处于可见/就绪状态：不启动，由页面回到前台可见时再起播。 */
    HoldForInactiveScreen,

    /** App 在后台：hold 住并记下 episode tag，回前台后恢复。 */
    HoldUntilAppForeground,
}

/**
 * 按 App 前后台与页面状态判定是否启动播放：后台优先 hold 到回前台（记下 tag 以便恢复），
 * 页面不可见或未就绪时按非活动页面 hold，否则放行。
 */
internal fun decidePlaybackStart(
    appForeground: Boolean,
    isVisible: Boolean,
    isReady: Boolean,
): PlaybackStartDecision = when {
    !appForeground -> PlaybackStartDecision.HoldUntilAppForeground
    !isVisible || !isReady -> PlaybackStartDecision.HoldForInactiveScreen
    else -> PlaybackStartDecision.Start
}
