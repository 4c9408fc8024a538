/*
 * Covers the controller that holds the transport mode and the updater that refreshes it: the Koin
 * module wires both from properties, a failed fetch forces HttpOnly, and a cooldown spaces out
 * retries after a failure.
 */
package com.yy.myuko.shared.data.network.garlenex

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.koin.dsl.koinApplication

/** The carrier mode the transport plugin reads: refreshed from the boot property, HTTP only after a failure. */
class GarlenexTransportConfigTest {

    @Test
    fun moduleRefreshAppliesTheConfiguredMode() = runBlocking {
        val koin = koinApplication {
            properties(mapOf("garlenex.httpMode" to "Garlenex"))
            modules(garlenexTransportModule)
        }.koin
        val controller = koin.get<GarlenexTransportConfigController>()
        // The module's controller starts HttpOnly; only a refresh applies the property.
        assertEquals(GarlenexHttpMode.HttpOnly, controller.mode)
        assertTrue(koin.get<GarlenexTransportConfigUpdater>().refresh())
        assertEquals(GarlenexHttpMode.Garlenex, controller.mode)
    }

    @Test
    fun failedFetchFallsBackToHttpOnlyAndWaitsOutTheCooldown() = runBlocking {
        var now = 0L
        var fetches = 0
        val controller = GarlenexTransportConfigController(GarlenexHttpMode.Garlenex)
        // Clock and fetch are injected, so the test moves time by hand and counts attempts; this
        // fetch always throws.
        val updater = GarlenexTransportConfigUpdater(controller, "test", failureCooldownMs = 1_000L, nowMs = { now }) {
            fetches++
            error("config unreachable")
        }
        assertFalse(updater.refresh())
        assertEquals(GarlenexHttpMode.HttpOnly, controller.mode)
        assertFalse(updater.lastSkippedByCooldown)

        // 500 ms is inside the 1 000 ms cooldown, so refresh is skipped without fetching.
        now = 500L
        assertFalse(updater.refresh())
        assertTrue(updater.lastSkippedByCooldown)
        assertEquals(1, fetches)

        // At 1 000 ms the cooldown has elapsed and a second fetch runs.
        now = 1_000L
        assertFalse(updater.refresh())
        assertEquals(2, fetches)
    }
}
