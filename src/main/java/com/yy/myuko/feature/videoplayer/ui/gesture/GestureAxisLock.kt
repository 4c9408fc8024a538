/*
 * Turns a one-finger drag into either horizontal or vertical callbacks. Movement is summed until
 * its length passes touch slop, and then lockDragAxis picks the axis, favouring vertical where
 * isLevelArea holds for the down x. Before committing, shouldYield, and for horizontal also
 * onHorizontalStart, can drop the gesture without consuming anything. Once an axis is locked, the
 * movement beyond slop is sent first. After that, trackLockedPointer forwards deltas until the
 * finger lifts, and the matching end callback runs in a finally block with a cancelled flag.
 */
package com.yy.myuko.feature.videoplayer.ui.gesture

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerId
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.positionChange
import kotlin.math.abs

/**
 * Raw one-finger drag gesture with axis commitment: a finger must actually move past
 * touch-slop before a direction is committed and the change is consumed. A motionless
 * press is left unconsumed, and a second pressed pointer ends the gesture.
 */
suspend fun PointerInputScope.detectAxisLockedDrag(
    isLevelArea: (startX: Float) -> Boolean,
    shouldYield: () -> Boolean,
    onHorizontalStart: () -> Boolean,
    onHorizontalDelta: (deltaX: Float) -> Unit,
    onHorizontalEnd: (cancelled: Boolean) -> Unit,
    onVerticalStart: (startX: Float) -> Unit,
    onVerticalDelta: (deltaY: Float) -> Unit,
    onVerticalEnd: (cancelled: Boolean) -> Unit,
) {
    awaitEachGesture {
        // Passing requireUnconsumed = false lets a gesture start even when another handler already
        // consumed the down.
        val down = awaitFirstDown(requireUnconsumed = false)
        val pointerId = down.id
        val touchSlop = viewConfiguration.touchSlop
        val levelArea = isLevelArea(down.position.x)
        var totalDelta = Offset.Zero
        var lockedAxis: DragAxis? = null

        while (lockedAxis == null) {
            val event = awaitPointerEvent()
            // A second pressed finger abandons the gesture only before locking; trackLockedPointer
            // does not check for it.
            if (event.changes.count { it.pressed } > 1) return@awaitEachGesture
            val change = event.changes.firstOrNull { it.id == pointerId }
                ?: return@awaitEachGesture
            if (!change.pressed || change.isConsumed) return@awaitEachGesture

            // Deltas accumulate, so a slow drag can cross slop over many events.
            totalDelta += change.positionChange()
            val axis = lockDragAxis(
                dx = totalDelta.x,
                dy = totalDelta.y,
                touchSlop = touchSlop,
                isLevelArea = levelArea,
            ) ?: continue
            // This runs only once slop is crossed, so yielding leaves every change unconsumed.
            if (shouldYield()) return@awaitEachGesture
            // Only horizontal has a veto; onVerticalStart is called after locking and cannot
            // refuse.
            if (axis == DragAxis.Horizontal && !onHorizontalStart()) {
                return@awaitEachGesture
            }
            change.consume()
            lockedAxis = axis
        }

        // Subtracting slop avoids a jump, e.g. a total of (6, 8) with slop 8 has distance 10,
        // scale 0.2, giving (1.2, 1.6).
        val postSlop = postSlopOffset(totalDelta, touchSlop)
        when (lockedAxis) {
            DragAxis.Horizontal -> {
                // This starts true, so an exception or coroutine cancellation inside the try still
                // reports cancellation to the end callback.
                var cancelled = true
                try {
                    if (postSlop.x != 0f) {
                        onHorizontalDelta(postSlop.x)
                    }
                    cancelled = trackLockedPointer(pointerId) { delta ->
                        onHorizontalDelta(delta.x)
                    }
                } finally {
                    onHorizontalEnd(cancelled)
                }
            }

            DragAxis.Vertical -> {
                onVerticalStart(down.position.x)
                var cancelled = true
                try {
                    if (postSlop.y != 0f) {
                        onVerticalDelta(postSlop.y)
                    }
                    cancelled = trackLockedPointer(pointerId) { delta ->
                        onVerticalDelta(delta.y)
                    }
                } finally {
                    onVerticalEnd(cancelled)
                }
            }
        }
    }
}

internal fun lockDragAxis(
    dx: Float,
    dy: Float,
    touchSlop: Float,
    isLevelArea: Boolean,
): DragAxis? {
    val horizontal = abs(dx)
    val vertical = abs(dy)
    if (horizontal == 0f && vertical == 0f) return null
    // Squared lengths are compared, so no square root is needed.
    if (horizontal * horizontal + vertical * vertical < touchSlop * touchSlop) return null
    // For example, with dx 12 and dy 10 past slop, the level area gives Vertical because 12 is not
    // above 15, while elsewhere it gives Horizontal.
    return if (isLevelArea) {
        if (horizontal > vertical * LEVEL_HORIZONTAL_BIAS) {
            DragAxis.Horizontal
        } else {
            DragAxis.Vertical
        }
    } else if (vertical > horizontal) {
        DragAxis.Vertical
    } else {
        DragAxis.Horizontal
    }
}

internal fun postSlopOffset(offset: Offset, touchSlop: Float): Offset {
    val distance = offset.getDistance()
    // The zero check guards the division even when touchSlop is negative.
    if (distance <= touchSlop || distance == 0f) return Offset.Zero
    return offset * ((distance - touchSlop) / distance)
}

/**
 * Callbacks fire only on displacement. Returns false for a normal (unconsumed) up, true
 * when the pointer disappears or its up was consumed elsewhere.
 */
private suspend fun AwaitPointerEventScope.trackLockedPointer(
    pointerId: PointerId,
    onDelta: (positionDelta: Offset) -> Unit,
): Boolean {
    while (true) {
        val event = awaitPointerEvent()
        val change = event.changes.firstOrNull { it.id == pointerId } ?: return true
        // A lift returns whether it was consumed, which callers use as the cancelled flag.
        if (!change.pressed) return change.isConsumed
        val delta = change.positionChange()
        // Zero deltas are neither forwarded nor consumed.
        if (delta != Offset.Zero) {
            onDelta(delta)
            change.consume()
        }
    }
}

private const val LEVEL_HORIZONTAL_BIAS = 1.5f
