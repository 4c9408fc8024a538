/*
 * Builds `DanmakuState` over five danmaku and checks the list the UI shows and the fold counts. It
 * covers the client fold preset, blocked words and blocking by type, each turned on and off. Four
 * items share the text 哈哈 (one with a leading space) at 0, 5, 10 and 40 s, and one top-placed item
 * holds 高能.
 */
package com.yy.myuko.shared.presentation.screen.episode.danmaku

import com.yy.myuko.feature.danmaku.api.DanmakuLocation
import com.yy.myuko.shared.domain.danmaku.model.DanmakuFoldConfig
import com.yy.myuko.shared.domain.danmaku.model.DanmakuTypeBlock
import com.yy.myuko.shared.presentation.screen.episode.model.DanmakuUiModel
import com.yy.myuko.shared.presentation.screen.episode.statemachine.danmaku.DanmakuState
import com.yy.myuko.shared.presentation.screen.episode.statemachine.danmaku.foldCountsByIdForUi
import com.yy.myuko.shared.presentation.screen.episode.statemachine.danmaku.visibleDanmakuListForUi
import org.junit.Assert.assertEquals
import org.junit.Test

class DanmakuVisibleListTest {

    private fun dm(id: String, text: String, timeMs: Long, location: DanmakuLocation = DanmakuLocation.NORMAL) =
        DanmakuUiModel(id = id, content = text, timeMs = timeMs, color = "#FFFFFF", fontSize = 25, location = location)

    /**
     * a3's text has a leading space and b is placed at the top; the rest scroll.
     */
    private val list = listOf(
        dm("a1", "哈哈", 0),
        dm("b", "前方高能", 1_000, DanmakuLocation.TOP),
        dm("a2", "哈哈", 5_000),
        dm("a3", " 哈哈", 10_000),
        dm("a4", "哈哈", 40_000),
    )

    @Test
    fun foldMergesRepeatsWithinWindowAndCountsThem() {
        // Client preset: 20 s window, groups of 2 or more, 2 shown.
        val state = DanmakuState(danmakuList = list, foldConfig = DanmakuFoldConfig.Client, currentEpisodeTag = "fold")
        // a1, a2 and a3 fall within 20 s and fold as one group of three despite a3's leading
        // space. The first two stay shown, a3 is hidden, and a1 carries the count. a4, at 40 s, is
        // past the window and shows alone.
        assertEquals(listOf("a1", "b", "a2", "a4"), state.visibleDanmakuListForUi.map { it.id })
        assertEquals(mapOf("a1" to 3), state.foldCountsByIdForUi)

        val off = DanmakuState(danmakuList = list, currentEpisodeTag = "off")
        // Without a fold config the list comes back equal to the input and no counts are made.
        assertEquals(list, off.visibleDanmakuListForUi)
        assertEquals(emptyMap<String, Int>(), off.foldCountsByIdForUi)
    }

    @Test
    fun blockedWordsAndTypeBlockFilterOnlyWhenOn() {
        val blocked = DanmakuState(
            danmakuList = list,
            blockedWords = listOf("高能"),
            blockedWordsEnabled = true,
            currentEpisodeTag = "words",
        )
        // 高能 is matched inside 前方高能, so b is dropped.
        assertEquals(listOf("a1", "a2", "a3", "a4"), blocked.visibleDanmakuListForUi.map { it.id })

        val wordsOff = blocked.copy(blockedWordsEnabled = false, currentEpisodeTag = "words-off")
        // With blocking off, the same word list filters nothing.
        assertEquals(list, wordsOff.visibleDanmakuListForUi)

        val scrollBlocked = DanmakuState(
            danmakuList = list,
            typeBlock = DanmakuTypeBlock(scroll = true),
            currentEpisodeTag = "type",
        )
        // Blocking scrolling danmaku removes every normal item and leaves only the top-placed b.
        assertEquals(listOf("b"), scrollBlocked.visibleDanmakuListForUi.map { it.id })
    }
}
