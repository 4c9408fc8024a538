/*
 * Sorts hit targets by the horizontal distance of their center from x, nearest first.
 */
package com.yy.myuko.feature.danmaku.dfm

import com.yy.myuko.feature.danmaku.ui.DanmakuHitTarget
import kotlin.math.abs

class DiagDownNoteComparator(private val x: Float) : Comparator<DanmakuHitTarget> {
    override fun compare(a: DanmakuHitTarget, b: DanmakuHitTarget): Int {
        // For example, left 10 and width 20 give center 20, so x 30 gives distance 10.
        val da = abs((a.left + a.width / 2f) - x)
        val db = abs((b.left + b.width / 2f) - x)
        return compareValues(da, db)
    }
}
