/*
 * Drives `walkCloseEntries` over a hand-built tree instead of Android views. The test supplies the
 * children and the candidate of each node through two lambdas. It checks how the best entry found
 * decides the state and the `usableOnlyClipped` flag.
 */
package com.yy.myuko.shared.presentation.ad

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class CloseEntryWalkTest {
    /**
     * One tree node. A null candidate would be a node with nothing to judge, and its children are
     * still visited.
     */
    private data class Node(val candidate: CloseAffordanceCandidate?, val children: List<Node> = emptyList())

    /**
     * Only the text, the clickable flag and the visible width vary; every other argument is fixed,
     * including a 40 px width and height.
     */
    private fun button(text: String?, clickable: Boolean, visibleWidthPx: Int = 40) =
        CloseAffordanceCandidate(text, null, null, true, 40, 40, true, clickable, visibleWidthPx, 40, true, 1f)

    /**
     * The walker pushes each child through the given callback and reads each node's candidate with
     * the second lambda.
     */
    private fun walk(root: Node) =
        walkCloseEntries(root, 100, 24, { n, push -> n.children.forEach(push) }, { it.candidate })

    @Test
    fun clickableCloseTextIsUsableAndAClippedOneIsReportedAsOnlyClipped() {
        val plain = button("广告", clickable = true)
        // A clickable text that is not a close text gives None.
        assertEquals(CloseEntryState.None, walk(Node(plain)).entry)
        assertEquals(CloseEntryState.Pending, walk(Node(plain, listOf(Node(button("跳过", false))))).entry)

        val full = walk(Node(plain, listOf(Node(button("关闭", true)))))
        assertEquals(CloseEntryState.Usable, full.entry)
        assertFalse(full.usableOnlyClipped)

        // Only 10 of 40 px visible: still a usable entry, but clipped.
        val clipped = walk(Node(plain, listOf(Node(button("关闭", true, visibleWidthPx = 10)))))
        assertEquals(CloseEntryState.Usable, clipped.entry)
        assertTrue(clipped.usableOnlyClipped)
    }
}
