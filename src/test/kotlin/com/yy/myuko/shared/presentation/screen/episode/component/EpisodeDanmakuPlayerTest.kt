/*
 * Covers how episode danmaku reach the renderer. `toDanmakuInfo` maps a model to render info and
 * resolves its colour, with a published skin taking precedence. `selfAppendDelta` decides when a
 * new list can be sent as just an appended tail. A session over `buildEpisodeDanmakuCollection`
 * shows each item once as simulated playback progress passes it.
 */
package com.yy.myuko.shared.presentation.screen.episode.component

import com.yy.myuko.feature.danmaku.api.DanmakuEvent
import com.yy.myuko.feature.danmaku.api.DanmakuLocation
import com.yy.myuko.shared.domain.danmaku.model.DanmakuSkin
import com.yy.myuko.shared.presentation.screen.episode.danmaku.skin.DanmakuSkinStoreLookup
import com.yy.myuko.shared.presentation.screen.episode.model.DanmakuUiModel
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import kotlin.time.Duration.Companion.milliseconds

class EpisodeDanmakuPlayerTest {
    /**
     * Defaults: white, size 25, normal scrolling placement, not sent by the user.
     */
    private fun model(id: String, timeMs: Long, color: String = "#FFFFFF", isSelf: Boolean = false) =
        DanmakuUiModel(id, "text $id", timeMs, color, 25, DanmakuLocation.NORMAL, isSelf = isSelf)

    @Test
    fun renderInfoCarriesTheModelAndFallsBackToWhite() {
        val info = model("a", 1_200L, color = "#FF0000", isSelf = true).copy(reportableTarget = true).toDanmakuInfo()
        assertEquals("a", info.id)
        assertEquals(1_200L, info.playTimeMillis)
        assertEquals("text a", info.text)
        // `"#FF0000"` becomes an opaque ARGB int, 0xFFFF0000.
        assertEquals(0xFFFF0000.toInt(), info.color)
        assertTrue(info.isSelf && info.reportableTarget)
        // A colour string that does not parse falls back to opaque white.
        assertEquals(0xFFFFFFFF.toInt(), model("b", 0L, color = "not a colour").toDanmakuInfo().color)
    }

    @Test
    fun aDanmakuWithAPublishedSkinIsDrawnInTheSkinsTextColour() {
        // The skin store is global, so the `finally` publishes an empty list to keep other tests
        // from seeing this skin.
        DanmakuSkinStoreLookup.publish(listOf(DanmakuSkin("dm-neon", "霓虹气泡", "", textColor = "#00F0FF", benefitKey = "danmaku.skin.dm-neon")))
        try {
            // The model's own colour is white, so getting 0xFF00F0FF shows that the skin's text
            // colour wins.
            assertEquals(0xFF00F0FF.toInt(), model("s", 0L).copy(skinId = "dm-neon").toDanmakuInfo().color)
        } finally {
            DanmakuSkinStoreLookup.publish(emptyList())
        }
    }

    @Test
    fun onlyASelfSentTailOnTheSameItemsIsSentDirectly() {
        val a = model("a", 0L)
        val b = model("b", 10L)
        val mine = model("m", 20L, isSelf = true)
        // A delta is returned only when the new list is the old one plus a tail of items sent by
        // the user.
        assertEquals(listOf(mine), selfAppendDelta(listOf(a, b), listOf(a, b, mine)))
        // A new tail item not sent by the user gives null.
        assertNull(selfAppendDelta(listOf(a, b), listOf(a, b, model("c", 30L))))
        // An equal item that is a new instance forces a rebuild.
        assertNull(selfAppendDelta(listOf(a, b), listOf(a.copy(), b, mine)))
        // With no previous list there is nothing to append to, so the result is null.
        assertNull(selfAppendDelta(null, listOf(a)))
    }

    @Test
    fun aSessionOverTheBuiltCollectionShowsEachDanmakuOnceAsPlaybackPasses() = runBlocking {
        val list = listOf(model("a", 1_000L), model("c", 2_500L), model("b", 3_000L))
        val collection = buildEpisodeDanmakuCollection(list, fixedVisibleMillis = 5_000L, freshStart = true)
        // Progress ticks from 0 to 4000 ms in 250 ms steps: 17 values.
        val progress = (0L..4_000L step 250L).map { it.milliseconds }.asFlow()
        val events = collection.at(progress, { 1f }, null).events.toList()
        // The `when` has no `else`, so `Add` and `Repopulate` are the only event kinds; both are
        // flattened into the ids shown, in order.
        val shown = events.flatMap { event ->
            when (event) {
                is DanmakuEvent.Add -> listOf(event.danmaku.id)
                is DanmakuEvent.Repopulate -> event.list.map { it.id }
            }
        }
        // Shown in time order, 1000, 2500 and 3000 ms, and each exactly once.
        assertEquals(listOf("a", "c", "b"), shown)
        // Each item is added as late as the tick that passed it: "c" at 2500 ms on the 2500 ms tick.
        assertTrue(events.filterIsInstance<DanmakuEvent.Add>().all { it.lateMillis in 0L until 250L })
    }
}
