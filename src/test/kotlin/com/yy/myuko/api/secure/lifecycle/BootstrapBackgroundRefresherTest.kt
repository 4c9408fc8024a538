/*
 * Drives BootstrapBackgroundRefresher with a lifecycle the test moves between CREATED and STARTED,
 * a fake clock held in now, and a BootstrapManager whose first forced re-bootstrap throws.
 * awayFor() moves to the background, advances the clock and returns to the foreground. It yields
 * after each state change so the Unconfined coroutines that watch the lifecycle can run.
 */
package com.yy.myuko.api.secure.lifecycle

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import com.yy.myuko.api.secure.bootstrap.BootstrapManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Test

class BootstrapBackgroundRefresherTest {
    private val owner = object : LifecycleOwner {
        // createUnsafe skips the main-thread check, so the state can be set from the runBlocking
        // thread.
        val registry = LifecycleRegistry.createUnsafe(this)
        override val lifecycle: Lifecycle get() = registry
    }

    private var now = 1_000L

    private val manager = object : BootstrapManager {
        // Counts every forceReBootstrapDeduped call, including the first one, which throws.
        var forced = 0
        override suspend fun reBootstrapIfStale(serverKeyVersion: Int, serverConfigVersion: Long?) = false
        override suspend fun forceReBootstrapDeduped() {
            forced++
            if (forced == 1) error("bootstrap down")
        }
    }

    /** Goes to the background, lets [awayMs] pass, and comes back. */
    private suspend fun awayFor(awayMs: Long) {
        owner.registry.currentState = Lifecycle.State.CREATED
        yield()
        now += awayMs
        owner.registry.currentState = Lifecycle.State.STARTED
        yield()
    }

    @Test
    fun reBootstrapsOnlyAfterABackgroundStayLongerThanTheThreshold() = runBlocking {
        owner.registry.currentState = Lifecycle.State.STARTED
        // Unconfined starts launched work at once on the calling thread, so each state change is
        // handled by the following yield.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Unconfined)
        BootstrapBackgroundRefresher(owner, manager, thresholdMs = 5_000, clock = { now }, scope = scope, mainDispatcher = Dispatchers.Unconfined)
            .start()
        yield()
        // A cold start in the foreground and a stay of exactly the threshold trigger nothing.
        assertEquals(0, manager.forced)
        // A stay of 5000 ms equals thresholdMs, so nothing happens; only a strictly longer stay
        // triggers.
        awayFor(5_000)
        assertEquals(0, manager.forced)
        // Longer than the threshold: re-bootstrap; a failure is only logged and the next return
        // still triggers.
        awayFor(5_001)
        // 5001 ms is 1 ms past the threshold, so the first forced call runs and throws.
        assertEquals(1, manager.forced)
        awayFor(60_000)
        // The next long stay still triggers after the earlier failure, bringing the count to 2.
        assertEquals(2, manager.forced)
        scope.cancel()
    }
}
