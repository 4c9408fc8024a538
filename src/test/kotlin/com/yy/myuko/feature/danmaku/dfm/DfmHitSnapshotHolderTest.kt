/*
 * Checks DfmHitSnapshotHolder, which keeps the latest danmaku hit boxes with per-entry velocities
 * so hit tests can project positions forward to a later time. Projection stops while paused or
 * after touch, and a soft clear keeps the last snapshot for a short time before it expires, while
 * clear drops it at once.
 */
package com.yy.myuko.feature.danmaku.dfm

import com.yy.myuko.feature.danmaku.api.DanmakuContent
import com.yy.myuko.feature.danmaku.api.DanmakuInfo
import com.yy.myuko.feature.danmaku.api.DanmakuLocation
import com.yy.myuko.feature.danmaku.ui.DanmakuHitTarget
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class DfmHitSnapshotHolderTest {
    private val info = DanmakuInfo("a", DanmakuContent(0, 0xFFFFFF, "ta", DanmakuLocation.NORMAL), isSelf = false)

    /**
     * Only the left edge varies between targets; the other box values stay fixed.
     */
    private fun target(left: Float) = DanmakuHitTarget(info, left, 10f, 40f, 20f)

    /** A danmaku that moved from 100 to 84 px in 16 ms: -1 px/ms. */
    private fun movingSnapshot(): DfmHitSnapshot {
        val prev = DfmHitSnapshot(listOf(target(100f)), 0L)
        val entries = listOf(target(84f))
        // Velocities are derived from the previous snapshot: 84 - 100 over 16 - 0 ms is -1 px/ms.
        return DfmHitSnapshot(entries, 16L, DfmHitSnapshot.velocitiesOf(entries, 16L, prev))
    }

    @Test
    fun publishedSnapshotMovesOnUnlessPaused() {
        val holder = DfmHitSnapshotHolder()
        holder.publish(movingSnapshot(), 16L)

        // Projected 16 ms past the publish time: 84 + (-1 × 16) = 68.
        assertEquals(68f, holder.at(32L, paused = false).entries.single().left)
        // While paused the entry stays where it was published.
        assertEquals(84f, holder.at(32L, paused = true).entries.single().left)

        // An unchanged frame means nothing moved: the snapshot stands at the new time.
        holder.touch(40L)
        assertEquals(84f, holder.at(100L, paused = false).entries.single().left)
    }

    @Test
    fun softClearKeepsTheSnapshotBrieflyAndClearDropsIt() {
        val holder = DfmHitSnapshotHolder()
        holder.publish(movingSnapshot(), 16L)
        // A soft clear empties the raw snapshot while hits can still be answered for a while.
        holder.softClear()

        assertTrue(holder.raw.entries.isEmpty())
        assertTrue(holder.hasAt(200L))
        // The kept snapshot answers at 200 ms but has expired by 400 ms.
        assertFalse(holder.hasAt(400L))

        // clear returns true only when there was something to drop, so a second call returns
        // false.
        assertTrue(holder.clear())
        assertFalse(holder.hasAt(200L))
        assertFalse(holder.clear())
    }
}
