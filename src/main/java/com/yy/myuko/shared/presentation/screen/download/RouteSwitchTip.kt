package com.yy.myuko.shared.presentation.screen.download

/** 换线路提示的种类：线路地址无效，或播放源不可用。 */
internal enum class RouteSwitchTip { INVALID_URL, SOURCE_UNUSABLE }
