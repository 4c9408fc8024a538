package com.yy.myuko.shared.presentation.screen.episode.model

import com.yy.myuko.shared.presentation.screen.episode.EpisodeSelection
import com.yy.myuko.shared.presentation.screen.episode.PlaybackParseMode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class PlayCatalogLineSwitchTest {
    private fun player(code: String, order: Int, localOnly: Boolean = false) = PlayerUiItem(
        id = order, playerName = code, playerCode = code, sortOrder = order,
        parseModeName = "", parseMode = PlaybackParseMode.Direct, parseScript = "", isLocalOnly = localOnly,
    )

    private fun episode(num: Int) = EpisodeUiItem(num, "第${num}集", "$num", emptyList())

    private val catalog = PlayCatalogUiModel(
        videoId = "v1",
        players = listOf(player("a", 1), player("local", 2, localOnly = true), player("b", 3), player("c", 4)),
        playerEpisodes = mapOf(
            "a" to listOf(episode(1), episode(2)),
            "b" to listOf(episode(1)),
            "c" to listOf(episode(1), episode(2)),
        ),
        availablePlayerCodes = listOf("a", "local", "b", "c"),
    )

    @Test
    fun nextLineWrapsAroundAndSkipsLocalTriedAndLinesWithoutTheEpisode() {
        // From c the walk wraps to a; the local-only line never counts.
        assertEquals("a", catalog.nextSwitchablePlayer("c", emptySet(), null))
        // b is loaded but has no episode 2, so it counts as tried and c is next.
        val onEpisode2 = EpisodeSelection(playerCode = "a", episodeName = "第2集", episodeNum = 2)
        assertEquals("c", catalog.nextSwitchablePlayer("a", emptySet(), onEpisode2))
        // Every other remote line tried: nothing left to switch to.
        assertNull(catalog.nextSwitchablePlayer("a", setOf("b", "c"), null))
        // Without a current line the first untried one in list order is chosen.
        assertEquals("b", catalog.nextSwitchablePlayer(null, setOf("a"), null))
    }
}
