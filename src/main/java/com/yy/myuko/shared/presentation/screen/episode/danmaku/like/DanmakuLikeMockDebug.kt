/*
 * Holds one process-wide debug switch for stubbing like results, and @Volatile makes a write from
 * one thread visible to readers on others.
 */
package com.yy.myuko.shared.presentation.screen.episode.danmaku.like

/** 调试用点赞桩模式；未开启时 [currentMode] 为 null。 */
object DanmakuLikeMockDebug {
    enum class Mode { Succeed, Fail }

    @Volatile
    var mode: Mode? = null

    fun currentMode(): Mode? = mode
}
