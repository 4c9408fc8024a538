/*
 * Exercises LoadLayoutModifierNode directly through its nested-scroll callbacks, with the top edge
 * pullable and the bottom edge auto-expanding, and records every edge it triggers. Overscroll
 * drives each edge through Pulling, Ready and Active, and a trigger fires either on release past
 * the threshold or, for an auto-expanded edge, as soon as it is reached.
 */
package com.yy.myuko.core.ui.foundation.widgets

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.unit.Velocity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class LoadLayoutTest {
    /**
     * onTrigger appends here and returns true, which the node takes as an accepted load.
     */
    private val triggered = mutableListOf<LodeEdge>()
    private val state = LoadLayoutState(isEnableLoadMore = true)
    private val node = LoadLayoutModifierNode(
        state,
        activeLodeEdges = setOf(LodeEdge.Top),
        autoExpandLodeEdges = setOf(LodeEdge.Bottom),
        enabled = true,
        onTrigger = { edge -> triggered += edge; true },
    )

    /**
     * Feeds a scroll the child left unconsumed, as user input: positive dy pulls at the top,
     * negative dy overscrolls at the bottom.
     */
    private fun overscroll(dy: Float) = node.onPostScroll(Offset.Zero, Offset(0f, dy), NestedScrollSource.UserInput)

    @Test
    fun pullPastThresholdAndReleaseRefreshes() = runBlocking {
        val top = state.top!!
        // 100 px of overscroll gives a 50 px offset, still short of the threshold, so the edge is
        // only Pulling.
        overscroll(100f)
        assertEquals(EdgeDisplayState.Pulling, top.displayState)
        assertEquals(50f, top.offset) // pulled at half speed
        // A further 300 px carries the offset past thresholdPx, so releasing now would load.
        overscroll(300f)
        assertEquals(EdgeDisplayState.Ready, top.displayState)
        // Releasing with zero velocity fires the top trigger and parks the offset at the threshold
        // while Active; runBlocking is needed because onPreFling suspends.
        node.onPreFling(Velocity.Zero)
        assertEquals(listOf(LodeEdge.Top), triggered)
        assertEquals(EdgeDisplayState.Active, top.displayState)
        assertEquals(top.thresholdPx, top.offset)
    }

    @Test
    fun bottomLoadsOnlyWhenPullableAndAutoExpanded() {
        // The bottom edge is not pullable: reaching the end loads nothing.
        overscroll(-50f)
        assertEquals(emptyList<LodeEdge>(), triggered)
        // Making the bottom pullable too lets its auto-expansion fire on the very next overscroll,
        // with no release needed.
        node.activeLodeEdges = setOf(LodeEdge.Top, LodeEdge.Bottom)
        overscroll(-50f)
        assertEquals(listOf(LodeEdge.Bottom), triggered)
        assertEquals(EdgeDisplayState.Active, state.bottom!!.displayState)
    }
}
