/*
 * Turns vertical drags on a full-width 44dp strip into per-event pixel deltas and, when the
 * gesture ends, one vertical velocity for a fling; the centered 39×4dp rounded bar is only drawn.
 * A VelocityTracker is reset at each drag start and fed every move, and a cancelled drag still
 * calls onDragEnd, with 0f, so callers see an end for each start.
 */
package com.yy.myuko.shared.presentation.screen.episode.layout.narrowfull.panel

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.util.VelocityTracker
import androidx.compose.ui.unit.dp

import com.yy.myuko.core.ui.foundation.theme.MyukoTheme

/**
 * onDrag gets each event's vertical dragAmount in pixels, positive downward; onDragEnd gets the
 * tracker's y velocity in pixels per second, or 0f on cancel.
 */
@Composable
fun DraggablePanelHandle(
    onDrag: (deltaPx: Float) -> Unit,
    onDragEnd: (velocityY: Float) -> Unit,
    modifier: Modifier = Modifier,
) {
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(44.dp)
            .pointerInput(Unit) {
                // 速度追踪器：记录逐手指样本，松手时把竖直速度交给 onDragEnd。
                val velocityTracker = VelocityTracker()
                // Each change is consumed so other handlers that check consumption ignore this
                // drag.
                detectVerticalDragGestures(
                    onDragStart = { velocityTracker.resetTracking() },
                    onVerticalDrag = { change, dragAmount ->
                        change.consume()
                        velocityTracker.addPosition(change.uptimeMillis, change.position)
                        onDrag(dragAmount)
                    },
                    onDragCancel = {
                        // 取消时给 0 速度（无 fling）。
                        onDragEnd(0f)
                    },
                    onDragEnd = {
                        onDragEnd(velocityTracker.calculateVelocity().y)
                    },
                )
            },
        contentAlignment = Alignment.Center,
    ) {
        // 内部竖条：纯视觉，手势在外层。
        Box(
            modifier = Modifier
                .width(39.dp)
                .height(4.dp)
                .clip(CircleShape)
                .background(MyukoTheme.colorScheme.componentBorder),
        )
    }
}
