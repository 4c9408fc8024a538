/*
 * Turns a long-press drag into range selection: each pointer position is shifted by the container
 * offset, resolved by episodeAt against the latest bounds, and reported from the start episode to
 * the current one. The start, last and selecting values belong to one gesture and are shared by
 * its callbacks.
 */
package com.yy.myuko.shared.presentation.screen.download

import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * 长按后拖动选集：触点经过哪一集，就回调 latestOnSelectRange(起始集, 当前集, 是否选中)。
 *
 * 走 [detectDragGesturesAfterLongPress]，"选中/取消"由**起始格**的选中态决定（点在未选格上拉动 = 全程选中），
 * 整段拖动期间保持不变。命中用容器位置加上触点偏移后的坐标。
 */
internal class DragSelectPointerHandler(
    private val latestBounds: State<Map<Int, Rect>>,
    private val containerPosition: MutableState<Offset>,
    private val latestSelection: State<Set<Int>>,
    private val latestOnSelectRange: State<(Int, Int, Boolean) -> Unit>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Stays null when the press misses every episode, so onDrag reports nothing for that
        // gesture.
        var startIndex: Int? = null
        var lastIndex: Int? = null
        var selecting = true
        detectDragGesturesAfterLongPress(
            onDragStart = { offset ->
                val index = episodeAt(latestBounds.value, containerPosition.value + offset)
                if (index != null) {
                    startIndex = index
                    // Seeding lastIndex with the start stops a first drag inside the start cell
                    // from reporting again.
                    lastIndex = index
                    // 首次选中/取消由起始格决定：点在未选格上拉动 = 全程选中，整段拖动不翻转。
                    selecting = index !in latestSelection.value
                    latestOnSelectRange.value(index, index, selecting)
                }
            },
            onDragCancel = {
                startIndex = null
                lastIndex = null
            },
            onDragEnd = {
                startIndex = null
                lastIndex = null
            },
            onDrag = { change, _ ->
                val start = startIndex
                if (start != null) {
                    val index = episodeAt(latestBounds.value, containerPosition.value + change.position)
                    // Only a new episode triggers a callback; dragging from 3 across 4 to 5
                    // reports (3,4) then (3,5), all in the start cell's mode.
                    if (index != null && index != lastIndex) {
                        lastIndex = index
                        latestOnSelectRange.value(start, index, selecting)
                    }
                    // The change is consumed only over an episode; movement over gaps between
                    // cells is left unconsumed.
                    if (index != null) {
                        change.consume()
                    }
                }
            },
        )
    }
}
