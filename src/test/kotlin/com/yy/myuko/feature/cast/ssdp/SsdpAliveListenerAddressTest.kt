package com.yy.myuko.feature.cast.ssdp

import java.net.DatagramSocket
import org.junit.Assert.assertTrue
import org.junit.Test

/** The alive listener follows `cast.ssdp.address` as the search does. */
class SsdpAliveListenerAddressTest {
    @Test
    fun theListenerJoinsNoMulticastGroupWhenTheSearchPointsAtThisMachine() {
        val port = DatagramSocket(0).use { it.localPort }
        val before = System.getProperty(SSDP_ADDRESS_PROPERTY)
        System.setProperty(SSDP_ADDRESS_PROPERTY, "127.0.0.1:$port")
        try {
            // A unicast address is no group: no interface joins it, so discovery goes on with the search alone.
            val listener = runCatching { DefaultSsdpDiscoveryDependencies.createAliveListener() }
            listener.getOrNull()?.close()
            assertTrue(listener.isFailure)
        } finally {
            if (before == null) System.clearProperty(SSDP_ADDRESS_PROPERTY) else System.setProperty(SSDP_ADDRESS_PROPERTY, before)
        }
    }
}
