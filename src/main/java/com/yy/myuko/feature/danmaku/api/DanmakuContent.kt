package com.yy.myuko.feature.danmaku.api

/** One danmaku item's content. */
data class DanmakuContent(
    val playTimeMillis: Long,
    val color: Int,
    val text: String,
    /** Where the item is anchored. */
    val location: DanmakuLocation,
)
