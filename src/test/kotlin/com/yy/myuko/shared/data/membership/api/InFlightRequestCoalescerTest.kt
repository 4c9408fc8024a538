/*
 * Checks that when the first caller for a key is cancelled, a second caller that joined the same
 * key is not cancelled with it and returns its own block's result.
 */
package com.yy.myuko.shared.data.membership.api

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Test

class InFlightRequestCoalescerTest {
    @Test
    fun aWaiterGetsAResultWhenTheOwnerIsCancelled() = runBlocking {
        val coalescer = InFlightRequestCoalescer<String>()
        val started = CompletableDeferred<Unit>()
        val owner = launch { coalescer.run("k") { started.complete(Unit); awaitCancellation() } }
        started.await()
        val waiter = async { coalescer.run("k") { "w" } }
        // Yield lets the waiter enter run before the owner is cancelled.
        yield()
        owner.cancel()
        assertEquals("w", waiter.await())
    }
}
