package com.yy.myuko.feature.danmaku.ui

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.input.pointer.PointerType
import com.yy.myuko.feature.danmaku.interaction.danmakuTapDiagLog

/** Fingers and styluses may miss a small danmaku, so they get a touch target; a mouse does not. */
fun PointerType.isTouchLike(): Boolean =
    this == PointerType.Touch || this == PointerType.Stylus || this == PointerType.Eraser

/** The least hit size for a press of [type]: [minimumTouchTarget] for touch-like ones, else none. */
fun danmakuTouchTarget(type: PointerType, minimumTouchTarget: Size): Size? =
    if (type.isTouchLike()) minimumTouchTarget else null

/** Verbose notes on danmaku taps, for diagnosing taps that did not hit; off unless switched on. */
object DanmakuTapDiag {
    @Volatile
    var on: Boolean = false

    fun enabled(): Boolean = on

    fun skip(reason: String, x: Float, y: Float, extra: String = "") {
        danmakuTapDiagLog.i { "dm_diag_skip reason=$reason x=$x y=$y$extra" }
    }

    fun down(
        x: Float,
        y: Float,
        type: String,
        touchTarget: Size?,
        pausedId: String?,
        rectSnapshot: List<DanmakuHitTarget>,
        hit: DanmakuHitTarget?,
        state: (Float, Float) -> String,
    ) {
        danmakuTapDiagLog.i {
            "dm_diag_down x=$x y=$y type=$type touch=$touchTarget paused=$pausedId hit=${hit?.id} " +
                "rects=${rectSnapshot.joinToString { "${it.id}@(${it.left},${it.top},${it.width}x${it.height})" }} " +
                "note=${state(x, y)}"
        }
    }

    fun missNote(x: Float, y: Float, note: String) {
        danmakuTapDiagLog.i { "dm_diag_miss x=$x y=$y note=$note" }
    }
}
