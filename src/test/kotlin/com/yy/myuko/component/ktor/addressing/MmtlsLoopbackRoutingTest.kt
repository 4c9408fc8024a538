/*
 * Checks pure routing predicates: which scheme and host pairs go through the loopback carrier,
 * which paths count as business API calls, when a loopback origin is accepted, and how a redirect
 * host is read from a Location value. Inputs cover loopback IPv4, bracketed IPv6, the carrier host
 * itself, a ws scheme, and prefix lookalikes.
 */
package com.yy.myuko.component.ktor.addressing

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class MmtlsLoopbackRoutingTest {
    @Test
    fun onlyRemoteBusinessApiCallsAreRoutedThroughTheCarrier() {
        assertTrue(shouldRouteThroughLoopback("https", "api.example.test"))
        // A backend on this machine and the carrier itself are never rerouted.
        assertFalse(shouldRouteThroughLoopback("http", "127.0.0.1"))
        assertFalse(shouldRouteThroughLoopback("http", "[::1]"))
        assertFalse(shouldRouteThroughLoopback("http", "zq-local.invalid"))
        // A remote host is still not rerouted when the scheme is ws.
        assertFalse(shouldRouteThroughLoopback("ws", "api.example.test"))

        assertTrue(isBusinessApiRequest("/api/v1/home/load"))
        // Shares the "/api/v1" text but lacks the slash after it, so it is not a business call.
        assertFalse(isBusinessApiRequest("/api/v1x"))
        // Lies under /api/v1/ but ends in .jpg and is rejected, so the check looks beyond the
        // prefix.
        assertFalse(isBusinessApiRequest("/api/v1/app/client/auth/bootstrap.jpg"))
    }

    @Test
    fun aLoopbackOriginMustNameTheCarrierHost() {
        assertEquals("zq-local.invalid", parseLoopbackOrigin("http://zq-local.invalid:8080")?.host)
        // A well-formed origin is rejected when its host is a loopback address instead of the
        // carrier host; a blank string also yields null.
        assertNull(parseLoopbackOrigin("http://127.0.0.1:8080"))
        assertNull(parseLoopbackOrigin(" "))
    }

    @Test
    fun redirectHostsComeOnlyFromAbsoluteLocations() {
        assertEquals("evil.example.test", locationHostOf("https://evil.example.test/login"))
        // Relative locations and null both yield null.
        assertNull(locationHostOf("/api/v1/other"))
        assertNull(locationHostOf(null))
    }
}
