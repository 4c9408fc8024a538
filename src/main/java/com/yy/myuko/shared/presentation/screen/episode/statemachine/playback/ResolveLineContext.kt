package com.yy.myuko.shared.presentation.screen.episode.statemachine.playback

/**
 * 解析线路时使用的线路/会话标量。
 */
data class ResolveLineContext(
    /** 下一条线路的代码；没有时为 null。 */
    val nextLineCode: String?,
    /** 当前解析线路是否已换到不同 codec 的新线。 */
    val codecLineSwitched: Boolean,
    /** 是否已自动重试过解析。 */
    val resolveRetried: Boolean,
    /** 当下网络是否在线。 */
    val networkOnline: Boolean,
    /** 用户是否曾显式选过线路。 */
    val userPickedLine: Boolean,
    /** 总开关。 */
    val enabled: Boolean,
)
