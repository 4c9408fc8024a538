/*
 * Checks that `TaskRewardSlotMemo` keeps a denied task-reward slot in a `TaskRewardDenyStore`, so
 * it survives a new instance. `recordDenied` writes the time and a config key. `warmUp` reads the
 * record back, and `reconcile` or a full day passing clears it. The store is one in-memory string.
 */
package com.yy.myuko.shared.presentation.ad

import com.yy.myuko.shared.domain.ad.AdSlot
import com.yy.myuko.shared.domain.ad.AdSlotConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test

class TaskRewardSlotMemoTest {
    /**
     * Holds a single record, so a write replaces it and a null write erases it.
     */
    private class MemoryStore : TaskRewardDenyStore {
        var value: String? = null
        override fun read(): String? = value
        override fun write(key: String?) { value = key }
    }

    /**
     * A one-entry map keyed by the task-reward code; only the placement id varies between configs.
     */
    private fun slots(placementId: String) = mapOf(
        AdSlot.TaskReward.code to AdSlotConfig(AdSlot.TaskReward.code, placementId, "app", 1, true, 3, true),
    )

    @Test
    fun denialSurvivesRestartForADayAndIsLiftedByAConfigChange() {
        val store = MemoryStore()
        var now = 1_000L
        val live = slots("p1")
        TaskRewardSlotMemo(store, liveSlots = { live }, nowMs = { now }).recordDenied()
        // The record is the time in ms, a bar, then the key of the live config: "1000|" followed
        // by that key.
        assertEquals("1000|${taskRewardConfigKey(live)}", store.value)

        // A new memo on the same store has no live slots; the denial comes back only through
        // `warmUp`.
        val restarted = TaskRewardSlotMemo(store, nowMs = { now })
        restarted.warmUp()
        assertNotNull(restarted.deniedKey.value)
        // A new placement means a new config: the denial is lifted and the record cleared.
        restarted.reconcile(slots("p2"))
        assertNull(restarted.deniedKey.value)
        assertNull(store.value)

        TaskRewardSlotMemo(store, liveSlots = { live }, nowMs = { now }).recordDenied()
        // 86 400 001 ms is one day plus one millisecond, just past the record's lifetime.
        now += 86_400_001L
        val expired = TaskRewardSlotMemo(store, nowMs = { now })
        expired.warmUp()
        assertNull(expired.deniedKey.value)
        assertNull(store.value)
    }
}
