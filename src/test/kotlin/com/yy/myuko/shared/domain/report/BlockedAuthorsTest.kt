/*
 * Checks two pieces of blocked-author handling: mergeRemoteBlocked, which folds the server's list
 * into local entries, and InMemoryBlockedAuthorStore, which keeps entries per account with a cap
 * on manual blocks. The merge test fixes the resulting order and which fields come from which
 * side. The store tests cover each record result and how report and manual sources combine.
 */
package com.yy.myuko.shared.domain.report

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class BlockedAuthorsTest {
    @Test
    fun remoteMergeKeepsManualEntriesAndDropsUnlistedReports() {
        val local = listOf(
            BlockedAuthorEntry("m1", BlockedAuthorSource.Manual, "spam text", blockedAtMs = 5_000L),
            BlockedAuthorEntry("r1", BlockedAuthorSource.Report, "", blockedAtMs = 4_000L),
            BlockedAuthorEntry("r2", BlockedAuthorSource.Report, "kept sample", blockedAtMs = 3_000L),
        )
        // Remote rows include a blank user id and a duplicate n1; local report r1 is not in the
        // remote list.
        val remote = listOf(
            RemoteBlockedAuthor(userId = "r2", nickname = "  Bob ", avatar = "", blockedAtSec = 0L),
            RemoteBlockedAuthor(userId = "", nickname = "blank", avatar = "", blockedAtSec = 9L),
            RemoteBlockedAuthor(userId = "n1", nickname = "New", avatar = "", blockedAtSec = 7L),
            RemoteBlockedAuthor(userId = "n1", nickname = "Dup", avatar = "", blockedAtSec = 8L),
        )

        val merged = mergeRemoteBlocked(local, remote)

        // The blank id and the unlisted report r1 are dropped, manual m1 stays, and the two n1
        // rows become one; the order runs by time, newest first: n1 at 7 000 ms, m1 at 5 000, r2
        // at 3 000.
        assertEquals(listOf("n1", "m1", "r2"), merged.map { it.authorId })
        val n1 = merged.first { it.authorId == "n1" }
        // The first n1 row wins: 7 s becomes 7 000 ms and the nickname is New, not Dup.
        assertEquals(7_000L, n1.blockedAtMs)
        assertEquals("New", n1.nickname)
        val r2 = merged.first { it.authorId == "r2" }
        // r2 keeps its local time of 3 000 ms and its sample, while its nickname is taken from the
        // remote row with spaces trimmed.
        assertEquals(3_000L, r2.blockedAtMs)
        assertEquals("kept sample", r2.sample)
        assertEquals("Bob", r2.nickname)
    }

    @Test
    fun manualBlockIsCappedPerAccountAndDuplicatesWinOverTheCap() {
        val store = InMemoryBlockedAuthorStore()
        // 1000 manual blocks fill account acc.
        repeat(1000) { store.recordManual("acc", "a$it", "x", blockedAtSec = 1L) }

        // A repeated id gives AlreadyBlocked even at the cap, the cap applies per account only,
        // and a blank account id is Invalid.
        assertEquals(BlockedAuthorRecordResult.AlreadyBlocked, store.recordManual("acc", "a0", "x", 2L))
        assertEquals(BlockedAuthorRecordResult.LimitReached, store.recordManual("acc", "new", "x", 2L))
        assertEquals(BlockedAuthorRecordResult.Added, store.recordManual("other", "new", "x", 2L))
        assertEquals(BlockedAuthorRecordResult.Invalid, store.recordManual(" ", "new", "x", 2L))
    }

    @Test
    fun reportNeverDowngradesAManualEntryAndRemoveForgetsIt() {
        val store = InMemoryBlockedAuthorStore()
        store.recordManual("acc", "a", "  a long enough sample  ", blockedAtSec = 3L)
        // a is already manual, so a report keeps its source Manual; b becomes a new report entry.
        store.record("acc", "a")
        store.record("acc", "b")

        val a = store.entries("acc").first { it.authorId == "a" }
        assertEquals(BlockedAuthorSource.Manual, a.source)
        // The manual sample is stored trimmed.
        assertEquals("a long enough sample", a.sample)
        assertEquals(setOf("a", "b"), store.snapshot("acc"))

        // remove returns true only when an entry was actually there.
        assertTrue(store.remove("acc", "a"))
        assertFalse(store.remove("acc", "a"))
        assertEquals(setOf("b"), store.snapshot("acc"))
    }
}
