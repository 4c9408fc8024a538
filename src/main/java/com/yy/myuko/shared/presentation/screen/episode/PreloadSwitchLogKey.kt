package com.yy.myuko.shared.presentation.screen.episode

/** 预加载切换日志的事实键。 */
data class PreloadSwitchLogKey(
    val lineCode: String?,
    val linePreload: Int?,
    val debugOverride: Int?,
    val screenMode: ScreenMode,
    val qualityRank: Int?,
    val form: PreloadForm,
    val meteredSaver: Boolean,
)
