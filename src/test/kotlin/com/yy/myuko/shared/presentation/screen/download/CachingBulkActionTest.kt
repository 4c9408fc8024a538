/*
 * Checks how the caching list chooses and runs a bulk action. cachingBulkActionOf maps a list of
 * episodes to PAUSE_ALL, START_ALL or no button at all. runCachingBulkAction returns the message
 * to show and reports each part id through the pause or start callback. The second test runs both
 * actions on one offline list and checks which callbacks fire and in what order.
 */
package com.yy.myuko.shared.presentation.screen.download

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class CachingBulkActionTest {
    /**
     * Builds an episode whose two flags default to false, so each case sets only the flag it is
     * about.
     */
    private fun ep(id: Long, interaction: CachingEpisodeInteraction, transferring: Boolean = false, offlinePaused: Boolean = false) =
        CachingEpisodeUi(partId = id, interaction = interaction, isTransferring = transferring, isOfflinePaused = offlinePaused)

    @Test
    fun pauseWinsOverResumeAndRetryOnlyGivesNoButton() {
        // One pausable episode is enough for PAUSE_ALL even when a resumable one sits beside it. A
        // resumable-only list gives START_ALL, and a retry-only list gives null.
        assertEquals(CachingBulkAction.PAUSE_ALL, cachingBulkActionOf(listOf(ep(1, CachingEpisodeInteraction.RESUME), ep(2, CachingEpisodeInteraction.PAUSE))))
        assertEquals(CachingBulkAction.START_ALL, cachingBulkActionOf(listOf(ep(1, CachingEpisodeInteraction.RESUME))))
        assertNull(cachingBulkActionOf(listOf(ep(1, CachingEpisodeInteraction.RETRY))))
    }

    @Test
    fun offlineStartIsRefusedAndOfflinePauseTakesOfflinePausedPartsTransferringLast() = runBlocking {
        val started = mutableListOf<Long>()
        val paused = mutableListOf<Long>()
        val episodes = listOf(
            ep(1, CachingEpisodeInteraction.PAUSE, transferring = true),
            ep(2, CachingEpisodeInteraction.PAUSE),
            ep(3, CachingEpisodeInteraction.RESUME, offlinePaused = true),
        )
        // The third argument collects paused ids and the fourth collects started ids. Offline,
        // START_ALL returns the refusal text and starts nothing.
        assertEquals("网络不可用，暂时无法开始缓存", runCachingBulkAction(CachingBulkAction.START_ALL, episodes, { paused += it }, { started += it }, online = false))
        assertEquals(emptyList<Long>(), started)
        assertEquals("已暂停全部缓存", runCachingBulkAction(CachingBulkAction.PAUSE_ALL, episodes, { paused += it }, { started += it }, online = false))
        // Part 2 is paused first and part 3 next, even though part 3's interaction is RESUME,
        // because it is offline-paused. Part 1 is paused last because it is transferring.
        assertEquals(listOf(2L, 3L, 1L), paused)
    }
}
