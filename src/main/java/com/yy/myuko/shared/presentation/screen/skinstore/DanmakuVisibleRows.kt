package com.yy.myuko.shared.presentation.screen.skinstore

/**
 * 弹幕 tab 的可见行分类：[fully] = 完整可见的行，[partial] = 部分可见的行。
 */
data class DanmakuVisibleRows(val fully: List<Int>, val partial: List<Int>)
