package com.yy.myuko.shared.presentation.screen.episode

import com.yy.myuko.feature.danmaku.config.DanmakuConfig
import com.yy.myuko.shared.domain.danmaku.model.DanmakuConfig as StoredDanmakuConfig
import com.yy.myuko.shared.domain.danmaku.model.snapToDisplayTiers
import com.yy.myuko.shared.presentation.screen.episode.component.PlayerTipController
import com.yy.myuko.shared.presentation.screen.episode.component.danmakuSpeedSteps
import com.yy.myuko.shared.presentation.screen.episode.component.findClosestStepIndex
import com.yy.myuko.shared.presentation.screen.episode.component.withSpeed
import com.yy.myuko.shared.presentation.screen.episode.layout.narrowfull.panel.DraggablePanelState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test

class EpisodePanelRulesTest {
    @Test
    fun panelDragsStayInsideTheColumnAndAFlingDownFromRestAsksToClose() = runBlocking {
        val state = DraggablePanelState(defaultHeightPx = 600f, maxHeightPx = 1000f)
        val scope = CoroutineScope(Dispatchers.Unconfined)
        // Hidden at first: the whole column lies above the panel's top edge.
        assertEquals(1000f, state.offsetPx)
        assertEquals(-500f, state.dispatchRawDelta(-500f, scope, minOffsetPx = 400f))
        // Dragging further up than the resting height is clamped at minOffsetPx.
        assertEquals(-100f, state.dispatchRawDelta(-300f, scope, minOffsetPx = 400f))
        assertEquals(0.6f, state.screenCoverage, 0.0001f)
        // A fast downward release from rest points at "hidden": settle leaves the close to the caller.
        assertFalse(state.settle(velocity = 3000f, allowExpandFull = false))
        var dismissed = 0
        state.handleFinalDragEnd(3000f, allowExpandFull = false) { dismissed++ }
        assertEquals(1, dismissed)
    }

    @Test
    fun danmakuSlidersSnapToTheirTiers() {
        // Stored values between tiers move to the nearest one, on both sides of the mapping.
        val snapped = StoredDanmakuConfig(opacity = 0.83f, speedDpPerSecond = 100f, displayArea = 0.6f).snapToDisplayTiers()
        assertEquals(0.8f, snapped.opacity, 0.0001f)
        assertEquals(88f, snapped.speedDpPerSecond)
        assertEquals(0.5f, snapped.displayArea)
        val index = danmakuSpeedSteps.findClosestStepIndex(140f)
        assertEquals(130f, DanmakuConfig().withSpeed(index).speed)
        // An index past the table is clamped to the last step.
        assertEquals(180f, DanmakuConfig().withSpeed(99).speed)
    }

    @Test
    fun aNewTipReplacesTheOldOneAndOnlyTheCurrentTipCanBeDismissed() {
        val tips = PlayerTipController()
        val closed = mutableListOf<String>()
        tips.show("first", onDismiss = { closed += "first" })
        val firstId = tips.current!!.id
        tips.show("second", onDismiss = { closed += "second" })
        tips.dismiss(firstId)
        assertEquals("second", tips.current!!.text)
        tips.dismiss(tips.current!!.id)
        assertNull(tips.current)
        assertEquals(listOf("second"), closed)
        // A blank danmaku message shows nothing.
        tips.showDanmakuTip(" ")
        assertNull(tips.current)
    }
}
