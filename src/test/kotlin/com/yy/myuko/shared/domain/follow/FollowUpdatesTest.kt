/*
 * Tests diffFollowUpdates, the pure step that compares favorites' current episode counts with a
 * stored snapshot and returns updates plus the next snapshot. item() varies only targetId,
 * currentEpisodes and isOnline; every other field is a fixed filler.
 */
package com.yy.myuko.shared.domain.follow

import com.yy.myuko.shared.domain.favorite.model.FavoriteItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class FollowUpdatesTest {
    private fun item(id: String, episodes: Int, online: Boolean = true) = FavoriteItem(
        id = "f$id", targetId = id, targetType = 1, videoName = "V$id", coverUrl = "", watchProgress = "",
        watchEpisodeNum = null, watchPlayerCode = null, typeItemName = "", isOnline = online, createdAt = 0L,
        updateSchedule = "", customText = "", isFinished = false, totalEpisodes = 0, currentEpisodes = episodes,
        posterUrl = "", series = null,
    )

    @Test
    fun firstRunOnlyRecordsTheBaseline() {
        // With a null baseline nothing is reported. The new snapshot holds only the online item
        // "a", and the given timestamp.
        val diff = diffFollowUpdates(null, listOf(item("a", 3), item("b", 5, online = false)), timestamp = 10L)
        assertTrue(diff.updates.isEmpty())
        assertEquals(mapOf("a" to 3), diff.snapshot.episodes)
        assertEquals(10L, diff.snapshot.timestamp)
    }

    @Test
    fun newEpisodesAreReportedOnceAndImplausibleJumpsAreIgnored() {
        val baseline = FollowSnapshot(episodes = mapOf("a" to 3, "b" to 10, "c" to 4), notified = emptyList(), timestamp = 1L)
        // Against the baseline, a goes 3 → 4 and is reported, and b jumping 10 → 61 is not. c is
        // unchanged, and "new" has no baseline entry, so neither is reported.
        val items = listOf(item("a", 4), item("b", 61), item("c", 4), item("new", 9))

        val first = diffFollowUpdates(baseline, items, timestamp = 2L)
        assertEquals(listOf("a"), first.updates.map { it.targetId })
        assertEquals(4, first.updates.single().currentEpisodes)

        // The same count seen again against an old baseline is not reported twice.
        val again = diffFollowUpdates(baseline.copy(notified = first.snapshot.notified), items, timestamp = 3L)
        assertTrue(again.updates.isEmpty())
    }
}
