package com.yy.myuko.feature.danmaku.dfm

/**
 * 一条弹幕渲染所需字段的快照。
 */
internal data class DfmItemSpec(
    val type: Int,
    val text: String,
    val textColor: Int, // ARGB
    val textShadowColor: Int, // ARGB
    val textSizePx: Float, // px
    val priority: Byte,
    val timeMillis: Long, // 毫秒
)
