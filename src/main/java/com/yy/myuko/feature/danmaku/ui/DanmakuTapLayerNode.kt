/*
 * Turns a press and release on a danmaku into a tap callback, as a Compose pointer-input node. In
 * the Main pass, a press where every change is a fresh down is hit-tested against the gesture
 * target, and a hit consumes the down and remembers that danmaku's id. Later Main events either
 * finish the tap on release or cancel it when the pointer is consumed or leaves the target's
 * padded box. A move that survives sets a flag, so the Final pass can cancel if an ancestor
 * consumed it. Cancel, detach, or a new down while tracking clears all state.
 */
package com.yy.myuko.feature.danmaku.ui

import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.changedToDown
import androidx.compose.ui.input.pointer.changedToDownIgnoreConsumed
import androidx.compose.ui.input.pointer.changedToUp
import androidx.compose.ui.node.CompositionLocalConsumerModifierNode
import androidx.compose.ui.node.PointerInputModifierNode
import androidx.compose.ui.node.currentValueOf
import androidx.compose.ui.node.requireDensity
import androidx.compose.ui.platform.LocalViewConfiguration
import androidx.compose.ui.unit.IntSize
import com.yy.myuko.feature.danmaku.interaction.danmakuTapDiagLog

class DanmakuTapLayerNode(
    var state: DanmakuGestureTarget,
    var onTap: (DanmakuHitTarget, Offset) -> Unit,
) : Modifier.Node(), PointerInputModifierNode, CompositionLocalConsumerModifierNode {
    /**
     * Id of the danmaku whose press is in progress; null means no tap is being tracked.
     */
    private var trackingId: String? = null
    /**
     * Set only after a Main-pass move passes the checks, so the Final pass inspects just the
     * events this node let through.
     */
    private var checkFinal = false

    override fun onPointerEvent(
        pointerEvent: PointerEvent,
        pass: PointerEventPass,
        bounds: IntSize,
    ) {
        when (pass) {
            PointerEventPass.Main -> onMain(pointerEvent)
            PointerEventPass.Final -> onFinal(pointerEvent)
            else -> Unit
        }
    }

    private fun onMain(pointerEvent: PointerEvent) {
        val changes = pointerEvent.changes
        val pausedId = trackingId
        // A new down while an id is still tracked means the earlier press never got its up, so
        // that state is dropped and the new press is hit-tested fresh.
        if (pausedId != null && changes.any { it.changedToDown() }) {
            danmakuTapDiagLog.i { "dm_tap_track_reset stale_id=$pausedId" }
            reset()
        }

        val tracking = trackingId
        if (tracking == null) {
            if (changes.isEmpty()) return
            // Tracking starts only when every change is an unconsumed down; a mix of downs and
            // other changes is ignored.
            if (!changes.all { it.changedToDown() }) {
                // A press that someone else already consumed is only reported for diagnostics.
                if (DanmakuTapDiag.enabled() &&
                    changes.all { it.changedToDownIgnoreConsumed() } &&
                    changes.any { it.isConsumed }
                ) {
                    val down = changes.first()
                    DanmakuTapDiag.skip(
                        "consumed_before",
                        x = down.position.x,
                        y = down.position.y,
                        extra = " paused=${state.pausedDanmakuId}",
                    )
                }
                return
            }
            val down = changes.first()
            // The enabled flag is read from the composition local on each down, so toggling it
            // affects the next press, not one already tracked.
            if (!currentValueOf(LocalDanmakuTapEnabled)) {
                danmakuTapDiagLog.i {
                    "dm_tap_down_skip reason=tap_disabled x=${down.position.x} y=${down.position.y}"
                }
                DanmakuTapDiag.skip("tap_disabled", down.position.x, down.position.y)
                return
            }
            // Hit testing uses whatever danmakuTouchTarget returns for this pointer type and the
            // view configuration's minimum touch target in pixels.
            val touchTarget = danmakuTouchTarget(down.type, minimumTouchTargetPx())
            val hit = state.hitTest(down.position.x, down.position.y, touchTarget)
            if (DanmakuTapDiag.enabled()) {
                DanmakuTapDiag.down(
                    x = down.position.x,
                    y = down.position.y,
                    type = down.type.toString(),
                    touchTarget = touchTarget,
                    pausedId = state.pausedDanmakuId,
                    rectSnapshot = state.diagHitCandidates(),
                    hit = hit,
                    state = state::diagDownNote,
                )
            }
            if (hit != null) {
                danmakuTapDiagLog.i {
                    "dm_tap_down_hit id=${hit.id} x=${down.position.x} y=${down.position.y} " +
                        "box=(${hit.left},${hit.top},${hit.width}x${hit.height})"
                }
                // Consuming the down marks it as taken for other pointer handlers that see this
                // event later.
                down.consume()
                trackingId = hit.id
                checkFinal = false
            } else {
                if (DanmakuTapDiag.enabled()) {
                    DanmakuTapDiag.missNote(
                        x = down.position.x,
                        y = down.position.y,
                        note = state.diagDownNote(down.position.x, down.position.y),
                    )
                }
                danmakuTapDiagLog.i {
                    "dm_tap_down_miss x=${down.position.x} y=${down.position.y} " +
                        "type=${down.type} minTouch=$touchTarget " +
                        "host=${state.hostWidth}x${state.hostHeight}"
                }
            }
            return
        }

        // Reset runs before the callback, so a new gesture starting from onTap never sees the old
        // id. The target is looked up again by id because the danmaku may have moved while
        // pressed.
        if (changes.all { it.changedToUp() }) {
            val up = changes.first()
            reset()
            val target = state.findHitTarget(tracking)
            if (target != null) {
                danmakuTapDiagLog.i { "dm_tap_up id=$tracking x=${up.position.x} y=${up.position.y}" }
                up.consume()
                // Keeps the pointer's horizontal offset inside the box. For example, with target.x
                // 100, left 40 and a release at x 55, the x passed is 115; y is always target.y.
                onTap(target, Offset(target.x + (up.position.x - target.left), target.y))
            } else {
                danmakuTapDiagLog.i { "dm_tap_up_cancel reason=offscreen id=$tracking" }
            }
            return
        }

        // If the tracked danmaku can no longer be found, the press is dropped without a tap.
        val target = state.findHitTarget(tracking)
        if (target == null) {
            reset()
            return
        }
        val expanded = extendedTouchPadding(target)
        // Cancels when another handler consumed any change, or when any pointer leaves the
        // target's box plus padding.
        if (changes.any { it.isConsumed || isOutOfBounds(it, target, expanded) }) {
            val reason = if (changes.any { it.isConsumed }) "consumed_by_other" else "moved_out"
            danmakuTapDiagLog.i { "dm_tap_cancel reason=$reason id=$tracking" }
            reset()
            return
        }
        // Let the final pass check whether an ancestor consumed the move.
        checkFinal = true
    }

    private fun onFinal(pointerEvent: PointerEvent) {
        if (!checkFinal) { return }
        checkFinal = false
        if (pointerEvent.changes.isEmpty()) { return }
        // Changes this node left unconsumed in Main but now consumed were taken by an ancestor, so
        // the tap is cancelled.
        if (pointerEvent.changes.any { it.isConsumed }) {
            danmakuTapDiagLog.i { "dm_tap_cancel reason=consumed_by_ancestor id=$trackingId" }
            reset()
        }
    }

    override fun onCancelPointerInput() {
        reset()
    }

    override fun onDetach() {
        reset()
    }

    fun reset() {
        trackingId = null
        checkFinal = false
    }

    /**
     * Pads each side by half of any shortfall against the minimum touch size. For example, a 48x48
     * minimum and a 100x20 target give a padding of 0 by 14.
     */
    private fun extendedTouchPadding(target: DanmakuHitTarget): Size {
        val minTouch = minimumTouchTargetPx()
        val padX = maxOf(0f, (minTouch.width - target.width) / 2f)
        val padY = maxOf(0f, (minTouch.height - target.height) / 2f)
        return Size(padX, padY)
    }

    private fun isOutOfBounds(
        change: PointerInputChange,
        target: DanmakuHitTarget,
        padding: Size,
    ): Boolean {
        val relativeX = change.position.x - target.left
        val relativeY = change.position.y - target.top
        // Only touch-like pointers get the padding; other pointer types must stay inside the exact
        // box.
        return if (change.type.isTouchLike()) {
            relativeX < -padding.width ||
                relativeX > target.width + padding.width ||
                relativeY < -padding.height ||
                relativeY > target.height + padding.height
        } else {
            relativeX < 0f || relativeX > target.width || relativeY < 0f || relativeY > target.height
        }
    }

    /**
     * Converts the view configuration's minimum touch target to pixels with this node's density.
     */
    private fun minimumTouchTargetPx(): Size = with(requireDensity()) {
        currentValueOf(LocalViewConfiguration)
            .minimumTouchTargetSize
            .toSize()
    }

}
