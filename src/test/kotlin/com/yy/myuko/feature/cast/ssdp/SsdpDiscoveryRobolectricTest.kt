/*
 * Runs the discovery pipeline against a small renderer on loopback: a JDK HttpServer serves a
 * device description and its SCPD, and a UDP thread answers every M-SEARCH with one LOCATION. Test
 * dependencies send searches by unicast to that thread and supply no alive listener, so only
 * search replies drive discovery. Because all replies share one LOCATION, the test checks that it
 * is fetched once, yields exactly one device with the actions read from its SCPD, and that the
 * broad search target is held back in the first burst. A second test covers the pure helpers:
 * message filtering, lease parsing and the LAN-location check.
 */
package com.yy.myuko.feature.cast.ssdp

import android.content.Context
import com.sun.net.httpserver.HttpServer
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.network.selector.SelectorManager
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlin.concurrent.thread
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Discovery against a small renderer on loopback: an SSDP responder and its description server. */
@RunWith(RobolectricTestRunner::class)
class SsdpDiscoveryRobolectricTest {
    /**
     * Both the servers and the search socket bind to loopback, so the test uses no real network
     * interface.
     */
    private val loopback = InetAddress.getLoopbackAddress()

    /**
     * The timeout bounds the test in case a socket or the discovery flow blocks.
     */
    @Test(timeout = 30_000)
    fun discoversRendererOnceAndReadsItsScpdActions() = runBlocking {
        // Port 0 asks for a free port, read back on the next line for the LOCATION header.
        val http = HttpServer.create(InetSocketAddress(loopback, 0), 0)
        val httpPort = http.address.port
        http.createContext("/desc.xml") { ex -> ex.respond(description) }
        http.createContext("/avt.xml") { ex -> ex.respond(scpd) }
        http.start()
        // The responder takes a free loopback port, which LoopbackDependencies then uses as the
        // search destination.
        val responder = DatagramSocket(0, loopback)
        // Filled on the responder thread and read by the test, so each access is synchronized on
        // the list.
        val searches = mutableListOf<String>()
        // A daemon thread cannot keep the JVM alive if the loop fails to end.
        val responderThread = thread(isDaemon = true) {
            val buf = ByteArray(2048)
            // The loop ends when the socket is closed: receive then throws and the runCatching
            // returns from the thread.
            while (!responder.isClosed) {
                val packet = DatagramPacket(buf, buf.size)
                runCatching { responder.receive(packet) }.getOrElse { return@thread }
                val request = String(packet.data, 0, packet.length)
                synchronized(searches) { searches += request }
                // The search target is echoed into ST and USN, so every target searched for gets
                // an answer of its own.
                val st = request.lines().first { it.startsWith("ST:") }.substringAfter(":").trim()
                // Every reply points at the same description URL with a max-age of 1800 seconds.
                val reply = "HTTP/1.1 200 OK\r\nST: $st\r\nUSN: uuid:tv-1::$st\r\n" +
                    "LOCATION: http://${loopback.hostAddress}:$httpPort/desc.xml\r\nCACHE-CONTROL: max-age=1800\r\n\r\n"
                // The reply is plain ASCII, so its character length equals its byte count.
                responder.send(DatagramPacket(reply.toByteArray(), reply.length, packet.socketAddress))
            }
        }
        // Counts discovery events so the test can check how many locations were fetched and
        // responses seen.
        val stats = SsdpDiscoveryStats()
        try {
            val found = mutableListOf<DeviceInfo>()
            // The discovery flow does not end on its own, so collection is stopped after 2.5 s and
            // the devices found so far are checked.
            withTimeoutOrNull(2_500) {
                // The context is null because the lock from LoopbackDependencies ignores it.
                discoverDevicesWithDependencies(
                    3, SearchType.MediaRenderer, null, LoopbackDependencies(responder.localPort), emptyList(), stats,
                ).collect { found += it }
            }
            // Several targets and two bursts answer with one LOCATION: it is resolved once (leased).
            assertEquals(1, found.size)
            val tv = found.single()
            assertEquals("uuid:tv-1", tv.udn)
            assertEquals("Loopback TV", tv.friendlyName)
            assertEquals(setOf("Play", "Stop", "SetAVTransportURI"), tv.endpoints.avTransport?.supportedActions)
            // One distinct location and one successful description fetch, though more than one
            // response arrived.
            val snap = stats.snapshot()
            assertEquals(1, snap.locations)
            assertEquals(1, snap.descOk)
            assertTrue(snap.responses > 1)
            // The first burst leaves out the broad ssdp:all; later bursts send it.
            val sent = synchronized(searches) { searches.toList() }
            assertTrue(sent.all { it.startsWith("M-SEARCH * HTTP/1.1\r\n") && "MAN: \"ssdp:discover\"" in it })
            assertFalse(sent.take(3).any { "ST: ssdp:all" in it })
            assertTrue(sent.any { "ST: ssdp:all" in it })
        } finally {
            // Closing the responder first makes its blocked receive throw, so the join can finish;
            // stop(0) shuts the HTTP server without a grace period.
            responder.close()
            responderThread.join(1_000)
            http.stop(0)
        }
    }

    @Test
    fun discoveryMessagesAreFilteredByKindAndType() {
        val targets = listOf("urn:schemas-upnp-org:device:MediaRenderer:1")
        val alive = "NOTIFY * HTTP/1.1\r\nNT: urn:schemas-upnp-org:device:MediaRenderer:1\r\nNTS: ssdp:alive\r\n" +
            "USN: uuid:a\r\nLOCATION: http://10.0.0.2/d.xml\r\n\r\n"
        // A matching alive NOTIFY yields its headers keyed in lower case.
        assertEquals("uuid:a", parseDiscoveryMessage(alive, SearchType.MediaRenderer, targets)?.get("usn"))
        // The same message as byebye gives null.
        assertEquals(null, parseDiscoveryMessage(alive.replace("ssdp:alive", "ssdp:byebye"), SearchType.MediaRenderer, targets))
        // A response without ST or LOCATION gives null.
        assertEquals(null, parseDiscoveryMessage("HTTP/1.1 200 OK\r\nUSN: uuid:a\r\n\r\n", SearchType.MediaRenderer, targets))
        // With no CACHE-CONTROL the lease defaults to 1,800,000 ms, that is 30 minutes.
        assertEquals(1_800_000L, deviceLeaseMillis(emptyMap()))
        // A quoted max-age of 90000 s would be 90,000,000 ms; the lease is held to 86,400,000 ms,
        // one day.
        assertEquals(86_400_000L, deviceLeaseMillis(mapOf("cache-control" to "no-cache, max-age=\"90000\"")))
        // A private-range host counts as LAN, while a public host does not.
        assertTrue(isLanLocation("http://192.168.1.5:8080/x"))
        assertFalse(isLanLocation("http://8.8.8.8/x"))
    }

    /**
     * Sets the content length before writing, and closing the body completes the exchange.
     */
    private fun com.sun.net.httpserver.HttpExchange.respond(body: String) {
        val bytes = body.toByteArray()
        sendResponseHeaders(200, bytes.size.toLong())
        responseBody.use { it.write(bytes) }
    }

    /** Search over a real UDP socket to the loopback responder instead of the multicast group. */
    private inner class LoopbackDependencies(private val responderPort: Int) : SsdpDiscoveryDependencies {
        /**
         * The lock always acquires and releases as a no-op.
         */
        override fun createNetworkLock(context: Context?) = object : DiscoveryNetworkLock {
            override fun acquire() = true
            override fun release() = Unit
        }

        /**
         * Throwing here means discovery must go on with searches alone.
         */
        override fun createAliveListener(): SsdpMessageSource = throw UnsupportedOperationException("no multicast here")
        override fun createHttpClient() = HttpClient(CIO)
        override fun createSelector() = SelectorManager(Dispatchers.IO)
        /**
         * Reports every known location as unreachable.
         */
        override suspend fun isKnownLocationReachable(selectorManager: SelectorManager, locationUrl: String) = false

        override suspend fun bindSearchTransport(selectorManager: SelectorManager): SsdpSearchTransport {
            // Each transport gets a fresh loopback socket, which receives the responder's replies.
            val socket = DatagramSocket(0, loopback)
            return object : SsdpSearchTransport {
                // Reads datagrams on the IO dispatcher and sends each one into the flow as text.
                override fun messages(): Flow<String> = callbackFlow {
                    val job = launch(Dispatchers.IO) {
                        val buf = ByteArray(4096)
                        while (!socket.isClosed) {
                            val p = DatagramPacket(buf, buf.size)
                            // A closed socket makes receive throw, which ends the reading loop.
                            runCatching { socket.receive(p) }.getOrElse { break }
                            send(String(p.data, 0, p.length))
                        }
                    }
                    // When the collector cancels, closing the socket unblocks receive so the
                    // reading job can end.
                    awaitClose { socket.close(); job.cancel() }
                }

                override suspend fun sendSearchRequest(searchTarget: String, mx: Int) {
                    // Keeps the standard M-SEARCH start line and MAN header, which the main test
                    // checks for every search sent.
                    val m = "M-SEARCH * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nMAN: \"ssdp:discover\"\r\nMX: $mx\r\nST: $searchTarget\r\n\r\n"
                    // Sent by unicast to the responder's port instead of to the multicast group
                    // named in HOST.
                    socket.send(DatagramPacket(m.toByteArray(), m.length, loopback, responderPort))
                }

                override fun close() = socket.close()
            }
        }
    }

    /**
     * One AVTransport service whose SCPD path is absolute, matched by the /avt.xml context on the
     * HTTP server.
     */
    private val description = """<?xml version="1.0"?>
        <root xmlns="urn:schemas-upnp-org:device-1-0"><device>
        <deviceType>urn:schemas-upnp-org:device:MediaRenderer:1</deviceType>
        <friendlyName>Loopback TV</friendlyName><manufacturer>Test</manufacturer><modelName>L1</modelName>
        <UDN>uuid:tv-1</UDN><serviceList><service>
        <serviceType>urn:schemas-upnp-org:service:AVTransport:1</serviceType>
        <serviceId>urn:upnp-org:serviceId:AVTransport</serviceId>
        <SCPDURL>/avt.xml</SCPDURL><controlURL>/avt/control</controlURL><eventSubURL>/avt/event</eventSubURL>
        </service></serviceList></device></root>"""

    /**
     * Lists the three actions the main test expects on the discovered device.
     */
    private val scpd = """<?xml version="1.0"?><scpd><actionList>
        <action><name>Play</name></action><action><name>Stop</name></action>
        <action><name>SetAVTransportURI</name></action></actionList></scpd>"""
}
