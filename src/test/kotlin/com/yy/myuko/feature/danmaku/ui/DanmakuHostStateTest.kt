/*
 * Checks that DanmakuHostState puts two danmaku sent at the same moment into different lanes even
 * with overlap prevention turned off. Host size and a fixed text measurer are set before sending,
 * and each danmaku's lane is read back through its hit target's top.
 */
package com.yy.myuko.feature.danmaku.ui

import com.yy.myuko.feature.danmaku.api.DanmakuContent
import com.yy.myuko.feature.danmaku.api.DanmakuInfo
import com.yy.myuko.feature.danmaku.api.DanmakuLocation
import com.yy.myuko.feature.danmaku.config.DanmakuConfig
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertNotEquals
import org.junit.Test

class DanmakuHostStateTest {
    private fun danmaku(id: String) =
        DanmakuPresentation(DanmakuInfo(id, DanmakuContent(0L, 0xFFFFFF, id, DanmakuLocation.NORMAL), isSelf = false))

    @Test
    fun withOverlapAllowedTheNextDanmakuStillTakesAFreeLane() = runBlocking {
        val state = DanmakuHostState(DanmakuConfig(preventOverlap = false))
        state.hostWidth = 1000f
        state.hostHeight = 500f
        // Every text measures 100 by 20, so placement does not depend on the text itself.
        state.attach({ DanmakuTextSize(100f, 20f) }, 1f)
        state.trySend(danmaku("a"), 0L, 1000, 0L, 1f)
        state.trySend(danmaku("b"), 0L, 1000, 0L, 1f)
        // Different top edges mean the second danmaku went to another lane.
        assertNotEquals(state.findHitTarget("a")!!.top, state.findHitTarget("b")!!.top)
    }
}
