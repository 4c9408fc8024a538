/*
 * Checks that saving a restored SaverStateManager writes back every restored entry, including
 * those never looked up through getOrCreate.
 */
package com.yy.myuko.core.ui.foundation.state

import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.SaverScope
import org.junit.Assert.assertEquals
import org.junit.Test

class SaverStateManagerTest {
    @Test
    fun saveKeepsRestoredStatesNotAskedForYet() {
        @Suppress("UNCHECKED_CAST")
        val saver = SaverStateManager.saver() as Saver<SaverStateManager, Any>
        val scope = SaverScope { true }
        // The restored form is a flat list of alternating keys and saved values; only key a is
        // then asked for, yet b must survive the next save unchanged.
        val manager = saver.restore(listOf("a", 1, "b", 2))!!
        manager.getOrCreate(Saver<Int, Int>(save = { it }, restore = { it }), "a") { 0 }
        assertEquals(listOf("a", 1, "b", 2), with(saver) { scope.save(manager) })
    }
}
