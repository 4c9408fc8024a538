package com.yy.myuko.feature.danmaku.interaction

import androidx.compose.ui.geometry.Offset
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class DanmakuMenuRulesTest {
    @Test
    fun menuBubbleGoesAboveTheTapWhenItFitsElseBelowTheDanmaku() {
        val above = calculatePopupPosition(Offset(100f, 300f), 1000f, 0f, 600f, 80f, 40f, minY = 50f)
        assertEquals(Offset(100f, 220f), above)
        // Too close to the top inset: the bubble drops under the danmaku instead.
        val below = calculatePopupPosition(Offset(1200f, 100f), 1000f, 0f, 600f, 80f, 40f, minY = 50f)
        assertEquals(Offset(1000f, 140f), below)
        // A host inset wins over the system inset; NaN falls back to the system one.
        assertEquals(30f, popupMinY(Float.NaN, 80f, 50f))
        assertEquals(0f, popupMinY(20f, 80f, 50f))
    }

    @Test
    fun aPausedDanmakuWithoutAVisibleMenuIsDangling() {
        assertTrue(isDanglingSelection("d1", popUpVisible = false, hasItems = true))
        assertTrue(isDanglingSelection("d1", popUpVisible = true, hasItems = false))
        assertFalse(isDanglingSelection("d1", popUpVisible = true, hasItems = true))
        assertFalse(isDanglingSelection(null, popUpVisible = false, hasItems = false))
    }
}
