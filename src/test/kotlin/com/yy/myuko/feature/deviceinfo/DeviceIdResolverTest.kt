/*
 * Checks how DeviceIdResolver picks and stores a device id through an in-memory DeviceIdStore. A
 * first resolve derives an id from the OAID supplier, or from the hardware string when the OAID is
 * all zeros, writes it as a record and runs legacy cleanup once. Later resolves return what the
 * store already holds, whether a full record or a bare legacy hash.
 */
package com.yy.myuko.feature.deviceinfo

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class DeviceIdResolverTest {
    /**
     * Read returns whatever was last written, and write always succeeds; cleaned counts cleanup
     * calls.
     */
    private class MemoryStore(var stored: DeviceIdReadResult = DeviceIdReadResult.Missing) : DeviceIdStore {
        var cleaned = 0
        override fun cleanupLegacyPreferences(): LegacyCleanupResult = LegacyCleanupResult.Completed.also { cleaned++ }
        override fun read(): DeviceIdReadResult = stored
        override fun write(record: DeviceIdRecord): Boolean = true.also { stored = DeviceIdReadResult.Found(record) }
    }

    private val scope = CoroutineScope(Dispatchers.Default)

    @Test
    fun derivesFromOaidOrHardwarePersistsAndKeepsTheFirstId() = runBlocking {
        val store = MemoryStore()
        val id = DeviceIdResolver().resolveWithin(scope, { "oaid-1" }, store, "hw")
        val record = (store.stored as DeviceIdReadResult.Found).record
        assertEquals("oaid", record.material.type)
        assertEquals(id, record.deviceIdHash)
        // The returned id must match sha256HexRegex and equal the stored record's hash.
        assertTrue(sha256HexRegex.matches(id))
        // Legacy preference cleanup ran exactly once during the first resolve.
        assertEquals(1, store.cleaned)
        // A zeroed OAID (tracking limited) falls back to the hardware fingerprint.
        val zeroStore = MemoryStore()
        DeviceIdResolver().resolveWithin(scope, { "00000000-0000-0000-0000-000000000000" }, zeroStore, "hw")
        assertEquals("hardware", (zeroStore.stored as DeviceIdReadResult.Found).record.material.type)
        // A persisted record, or a legacy bare hash, wins over a fresh derivation.
        assertEquals(id, DeviceIdResolver().resolveWithin(scope, { "oaid-2" }, store, "hw2"))
        // A 64-character hash stored the legacy way is returned unchanged, even though the OAID
        // supplier gives null.
        val legacy = "a".repeat(64)
        assertEquals(legacy, DeviceIdResolver().resolveWithin(scope, { null }, MemoryStore(DeviceIdReadResult.LegacyHash(legacy)), "hw"))
        // An Invalid read makes currentOrPersisted return an empty string instead of deriving an
        // id.
        assertEquals("", DeviceIdResolver().currentOrPersisted(MemoryStore(DeviceIdReadResult.Invalid)))
    }
}
