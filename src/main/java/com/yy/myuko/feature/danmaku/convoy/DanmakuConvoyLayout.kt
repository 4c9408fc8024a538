/*
 * Assigns follower texts to rows round-robin and writes each one's width, x offset and row into
 * slots the caller supplies.
 */
package com.yy.myuko.feature.danmaku.convoy

internal object DanmakuConvoyLayout {

    internal class Slot {
        var width = 0f
        var offsetX = 0f
        var row = 0
    }

    /** Lays followers out round-robin over [rows] rows; odd rows start staggered. Returns the occupied width. */
    fun crowd(
        measure: (String) -> Float,
        followers: List<String>,
        rows: Int,
        rowGap: Float,
        startX: Float,
        followerSlots: Array<Slot>,
    ): Float {
        // Zero or negative rows fall back to a single row.
        val n = rows.coerceAtLeast(1)
        // Odd rows start 1.5 gaps further right, so rowGap 10 and startX 0 give cursors 0 and 15
        // for two rows.
        val cursors = FloatArray(n) { row -> (row % 2) * rowGap * 1.5f + startX }
        var tail = startX
        for ((i, text) in followers.withIndex()) {
            val row = i % n
            // followerSlots must hold at least followers.size entries.
            val slot = followerSlots[i]
            slot.width = measure(text)
            slot.offsetX = cursors[row]
            slot.row = row
            cursors[row] = cursors[row] + (slot.width + rowGap)
            if (cursors[row] > tail) tail = cursors[row]
        }
        // The width includes the trailing gap of the longest row; with no followers it is 0.
        return tail - startX
    }
}
