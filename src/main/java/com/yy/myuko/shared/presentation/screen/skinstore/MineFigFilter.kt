package com.yy.myuko.shared.presentation.screen.skinstore

/** 我的 tab 的筛选：全部，或按卡状态分组（背包 / 生效中 / 已过期）。 */
enum class MineFigFilter { All, Unused, Active, Expired }
