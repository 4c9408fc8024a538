/*
 * Decides when home list prefetching may start. Two one-way, process-wide latches feed
 * isHomePrefetchWindowOpen, and a separate rule counts frames before the first-screen latch opens.
 */
package com.yy.myuko.shared.presentation.screen.main.home.component.scaffold

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.atomicfu.atomic

/** 首页列表预取窗口只在启动页结束、且首屏已落定后打开。 */
internal fun isHomePrefetchWindowOpen(splashGateOpen: Boolean, firstScreenSettled: Boolean): Boolean =
    splashGateOpen && firstScreenSettled

/** 启动页（开屏浮层）已结束：打开后本进程不再关上。 */
object HomeSplashPrefetchGate {
    /**
     * Atomic, so open and isOpen can run on any thread; nothing here sets it back to false.
     */
    private val opened = atomic(false)

    fun isOpen(): Boolean = opened.value

    fun open() {
        opened.value = true
    }
}

/** 首页首屏已绘制：打开后本进程不再关上。 */
object HomeFirstScreenPrefetchGate {
    /**
     * A separate latch from the splash gate; the prefetch window needs both to be open.
     */
    private val opened = atomic(false)

    fun isOpen(): Boolean = opened.value

    fun open() {
        opened.value = true
    }
}

/** 首页猜你喜欢排版的缺省值。 */
object GuessYouLikeLayoutDefaults {
    /** 一个条目的最小宽度。 */
    val itemMinWidth: Dp = 110.dp
}

/**
 * 首屏预取闸门何时打开：首屏已绘出且之后又过了至少一帧，或者等待已超时。
 */
internal fun shouldOpenFirstScreenPrefetchGate(drawn: Boolean, drawnFrames: Int, timedOut: Boolean): Boolean =
    timedOut || (drawn && drawnFrames >= 1)
