package com.yy.myuko.shared.presentation.screen.skinstore

/** 我的 tab 一行右侧的按钮：无按钮、「使用」、「激活」，或已生效的「使用中」。 */
enum class MineFigButton { None, Use, Activate, InUse }
