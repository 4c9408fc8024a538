package com.garlenex.player.net

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class GarlenexApiEnvelopeTest {
    @Test
    fun gatewayRepliesDecodeFromJsonAndBinaryEnvelopes() {
        val json = GarlenexApi.decodeEnvelope("""{"status":200,"data":{"k":1}}""".toByteArray(), null)!!
        assertEquals(200, json.status)
        assertEquals("""{"k":1}""", json.text())
        assertEquals(0, GarlenexApi.decodeEnvelope("""{"status":204,"data":null}""".toByteArray(), null)!!.body.size)
        // Binary: status, length of a skipped front part, the front part, then the body.
        val binary = byteArrayOf(0, 0, 1, 0x94.toByte(), 0, 0, 0, 2, 9, 9, 7, 8)
        val decoded = GarlenexApi.decodeEnvelope(binary, MmtlsTransport.Tier.FULL_HANDSHAKE)!!
        assertEquals(404, decoded.status)
        assertArrayEquals(byteArrayOf(7, 8), decoded.body)
        // A status outside 100..599 or a length past the end is no envelope.
        assertNull(GarlenexApi.decodeEnvelope(byteArrayOf(0, 0, 0, 1, 0, 0, 0, 0), null))
        assertNull(GarlenexApi.decodeEnvelope(byteArrayOf(0, 0, 0, 200.toByte(), 0, 0, 0, 9), null))
    }

    @Test
    fun transportHostOnlyAndFallbackWithoutNativeLibrary() {
        assertEquals("gw.example", MmtlsTransport.hostOnly("https://user@gw.example:8443/api?x=1"))
        assertEquals("", MmtlsTransport.hostOnly(""))
        // The native mmTLS library never loads here, so the transport declines and callers use HTTPS.
        assertNull(MmtlsTransport.httpRequest("https://gw.example", "GET", "/api"))
    }
}
