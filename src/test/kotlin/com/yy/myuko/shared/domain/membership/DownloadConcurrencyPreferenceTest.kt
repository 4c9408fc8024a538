/*
 * Tests DownloadConcurrencyPreference with an in-memory local store and a rights repository whose
 * server maximum is a mutable field. select answers Selected(value) when value ≤ serverMax, and
 * OverLimit(serverMax) otherwise. The duringSelect hook runs inside the next select only, which
 * lets a test change the choice while a sync is in flight. The Unconfined scope runs launched work
 * in the calling thread until its first suspension.
 */
package com.yy.myuko.shared.domain.membership

import arrow.core.Either
import arrow.core.right
import com.yy.myuko.business.base.error.DomainError
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class DownloadConcurrencyPreferenceTest {
    /**
     * Local records keyed by user id, written and read by the preference.
     */
    private val records = HashMap<String, DownloadConcurrencyLocalRecord>()
    private val store = object : DownloadConcurrencyLocalStore {
        override fun read(userId: String) = records[userId]
        override fun write(userId: String, record: DownloadConcurrencyLocalRecord) {
            records[userId] = record
        }
    }
    private var serverMax = 1
    private var duringSelect: () -> Unit = {}
    private val rights = object : DownloadConcurrencyRightsRepository {
        override suspend fun fetch(): Either<DomainError, DownloadConcurrencyRights> =
            DownloadConcurrencyRights(emptyList(), serverMax, 1, null).right()

        override suspend fun select(value: Int): Either<DomainError, DownloadConcurrencySelectResult> {
            // Runs the hook, then resets it to a no-op so it fires for one select only.
            duringSelect().also { duringSelect = {} }
            return (if (value <= serverMax) DownloadConcurrencySelectResult.Selected(value) else DownloadConcurrencySelectResult.OverLimit(serverMax)).right()
        }
    }
    /**
     * Read through the lambda on each use, so setting it to null acts as a sign-out.
     */
    private var user: String? = "u1"
    private val preference = DownloadConcurrencyPreference(rights, store, { user }, CoroutineScope(Dispatchers.Unconfined))

    @Test
    fun aChoiceAboveTheServerLimitFallsBackToTheLimit() = runBlocking {
        // The local choice of 5 comes back as 3. Syncing against a server maximum of 1 gives
        // OverLimit(1) and lowers the effective value to 1, and the next sync has nothing pending.
        assertEquals(3, preference.selectLocally(5))
        assertEquals(DownloadConcurrencySyncOutcome.OverLimit(1), preference.syncNow())
        assertEquals(1, preference.currentRecord()!!.effective())
        assertEquals(DownloadConcurrencySyncOutcome.NothingPending, preference.syncNow())
        // With the server maximum raised to 3, a choice of 2 syncs as Synced(2).
        serverMax = 3
        preference.selectLocally(2)
        assertEquals(DownloadConcurrencySyncOutcome.Synced(2), preference.syncSelection())
    }

    @Test
    fun rightsReadForAnAccountNoLongerSignedInAreDropped() {
        // Rights read for u1 carrying maximum 3 and selected 2.
        val read = DownloadConcurrencyRights(emptyList(), 3, 2, "101")
        assertEquals(2, preference.applyFetchedFor("u1", read)!!.selected)
        user = null
        // Once no user is signed in, rights read for u1 are dropped, and a local choice gives
        // null.
        assertNull(preference.applyFetchedFor("u1", read))
        assertNull(preference.selectLocally(2))
    }

    @Test
    fun aChoiceMadeWhileASyncIsInFlightIsSyncedNext() = runBlocking {
        serverMax = 3
        preference.selectLocally(2)
        // While the sync of 2 is in flight, 3 is chosen. The first sync still reports 2, and the
        // next sync sends 3 rather than losing it.
        duringSelect = { preference.selectLocally(3) }
        assertEquals(DownloadConcurrencySyncOutcome.Synced(2), preference.syncNow())
        assertEquals(DownloadConcurrencySyncOutcome.Synced(3), preference.syncNow())
    }
}
