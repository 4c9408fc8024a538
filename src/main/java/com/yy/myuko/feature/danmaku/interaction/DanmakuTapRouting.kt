package com.yy.myuko.feature.danmaku.interaction

import com.yy.myuko.core.platform.logger
import com.yy.myuko.feature.danmaku.ui.DanmakuGestureTarget

/** Log of danmaku taps and menus. */
val danmakuTapDiagLog = logger("DanmakuTap")

/** What a router did with a tap. */
enum class DanmakuTapResult {
    /** The router handled the tap; no menu opens. */
    Consumed,

    /** Not this router's tap: the next router, then the menu, gets it. */
    ShowMenu,
}

/** Handles taps on danmaku of its own kind before the menu does. */
fun interface DanmakuTapRouter {
    fun route(tap: DanmakuTap): DanmakuTapResult
}

/** Asks [routers] in order; the first that consumes the tap ends the routing. */
fun routeTap(routers: List<DanmakuTapRouter>, tap: DanmakuTap): DanmakuTapResult {
    for (router in routers) {
        if (router.route(tap) == DanmakuTapResult.Consumed) return DanmakuTapResult.Consumed
    }
    return DanmakuTapResult.ShowMenu
}

/** Adds items to the menu of a tapped danmaku. */
fun interface DanmakuMenuProvider {
    fun items(target: DanmakuMenuTarget): List<DanmakuMenuItem>
}

/** What a menu item can do to the danmaku it was opened on. */
interface DanmakuMenuActions {
    /** Closes the menu and lets the danmaku move on. */
    fun dismiss()

    /** Takes the danmaku off the screen. */
    fun remove()
}

/** Menu actions on the danmaku [danmakuId] of [state]. */
class DanmakuMenuActionsImpl(
    private val state: DanmakuGestureTarget,
    private val danmakuId: String,
) : DanmakuMenuActions {
    override fun dismiss() {
        if (state.pausedDanmakuId == danmakuId) state.toggleDanmakuPaused(danmakuId)
    }

    override fun remove() {
        dismiss()
        state.removeDanmakuById(danmakuId)
    }
}
