/*
 * Tests that launchReliableOnForeground runs its block each time the owner enters the foreground
 * (STARTED) until the block returns true. A thrown exception goes to onError and, like a false,
 * waits for the next entry. maxForegroundAttempts caps the number of entries tried. The Unconfined
 * dispatcher and a yield after each state change let the observer react before the test goes on.
 */
package com.yy.myuko.application.common

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Test

class ReliableForegroundReporterTest {
    private val owner = object : LifecycleOwner {
        // createUnsafe skips the main-thread check, so the runBlocking thread can set the state
        // directly.
        val registry = LifecycleRegistry.createUnsafe(this)
        override val lifecycle: Lifecycle get() = registry
    }

    /**
     * Toggles between STARTED and CREATED, so each call with true is one new foreground entry.
     */
    private suspend fun foreground(on: Boolean) {
        owner.registry.currentState = if (on) Lifecycle.State.STARTED else Lifecycle.State.CREATED
        yield()
    }

    @Test
    fun blockRunsOnForegroundEntriesUntilDeliveredAndFailuresGoToOnError() = runBlocking {
        owner.registry.currentState = Lifecycle.State.CREATED
        val errors = mutableListOf<String>()
        var calls = 0
        val job = launchReliableOnForeground(owner, mainDispatcher = Dispatchers.Unconfined, onError = { errors += it.message!! }) {
            calls++
            when (calls) {
                1 -> error("offline")
                2 -> false
                else -> true
            }
        }
        yield()
        // While the owner stays CREATED, the block is not run.
        assertEquals(0, calls)
        repeat(4) {
            foreground(true)
            foreground(false)
        }
        // A failure and a false both retry on the next foreground; after the delivery it stops.
        assertEquals(3, calls)
        assertEquals(listOf("offline"), errors)
        // Cancelled so that no observer outlives the test.
        job.cancelAndJoin()
    }

    @Test
    fun blockGivesUpAfterTheForegroundAttemptLimit() = runBlocking {
        owner.registry.currentState = Lifecycle.State.CREATED
        var calls = 0
        val job = launchReliableOnForeground(owner, maxForegroundAttempts = 2, mainDispatcher = Dispatchers.Unconfined) {
            calls++
            false
        }
        repeat(4) {
            foreground(true)
            foreground(false)
        }
        // The block never delivers, yet with a limit of 2, only two of the four entries call it.
        assertEquals(2, calls)
        job.cancelAndJoin()
    }
}
