/*
 * Holds one danmaku with its report and block flags, optional extras and positioned spec, exposing
 * its content fields directly.
 */
package com.yy.myuko.feature.danmaku.api

data class DanmakuInfo(
    val id: String,
    val content: DanmakuContent,
    val isSelf: Boolean,
    val canReport: Boolean = false,
    val canBlock: Boolean = false,
    val reportableTarget: Boolean = false,
    val extra: DanmakuExtra? = null,
    /**
     * 可选的「定点 / 路径」段描述。null = 普通弹幕。
     */
    val positioned: PositionedDanmakuSpec? = null,
) {
    /**
     * These getters read through content on every access, so a copy with new content updates all
     * four.
     */
    val location: DanmakuLocation get() = content.location
    val playTimeMillis: Long get() = content.playTimeMillis
    val color: Int get() = content.color
    val text: String get() = content.text
}
