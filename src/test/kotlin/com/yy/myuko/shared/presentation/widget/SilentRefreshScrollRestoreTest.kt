package com.yy.myuko.shared.presentation.widget

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class SilentRefreshScrollRestoreTest {
    private val layout = adaptiveListLayout {
        single("header_today")
        grid(listOf("a", "b", "c", "d", "e")) { it }
        single("header_yesterday")
        grid(listOf("f", "g")) { it }
    }

    @Test
    fun anchorResolvesToItsKeyOrTheNearestSurvivingNeighbour() {
        val before = listOf("a", "b", "c", "d")
        assertEquals(ReturnAnchorTarget(2, 37), resolveReturnAnchor("b", 37, before, listOf("x", "a", "b")))
        // "b" is gone: the next key at pause that still exists wins, at its top.
        assertEquals(ReturnAnchorTarget(0, 0), resolveReturnAnchor("b", 37, before, listOf("d", "a")))
        // No later key survives: the search goes backwards.
        assertEquals(ReturnAnchorTarget(1, 0), resolveReturnAnchor("d", 5, before, listOf("x", "a")))
        assertNull(resolveReturnAnchor("q", 5, before, listOf("a")))
    }

    @Test
    fun rowsMapToItemsByColumnCount() {
        assertEquals(listOf("header_today", "a", "b", "c", "d", "e", "header_yesterday", "f", "g"), itemKeyStrings(layout))
        // Two columns: header, rows (a b) (c d) (e), header, row (f g).
        assertEquals(5, itemIndexAtLazyIndex(layout, 3, 2))
        assertEquals(7, itemIndexAtLazyIndex(layout, 5, 2))
        assertNull(itemIndexAtLazyIndex(layout, 6, 2))
        assertEquals(3, lazyIndexOfItemIndex(layout, 5, 2))
        // The same item sits in another row once the count changes.
        assertEquals(5, lazyIndexOfItemIndex(layout, 5, 1))
        assertEquals(4, lazyIndexOfItemIndex(layout, 8, 3))
    }
}
