/*
 * Checks how stall evidence becomes a cause verdict. classifyStall returns null for a stall it
 * will not judge. classify returns a verdict whose cause, sub label and evidence string the tests
 * compare, and extraValue packs them into one tagged string.
 */
package com.yy.myuko.shared.domain.playback.usecase

import com.yy.myuko.feature.videoplayer.data.SegCacheHit
import com.yy.myuko.feature.videoplayer.data.SegFetch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class StallCauseRulesTest {
    /**
     * Throughput figures start unknown; tests add segment fetches, buffer level and other fields
     * through copy.
     */
    private fun evidence(segs: List<SegFetch> = emptyList(), bufferMs: Long? = null) =
        StallEvidence(bufferMs = bufferMs, segs = segs, actualBps = null, sessionBps = null)

    @Test
    fun shortStallIsNotClassified() {
        // A 499 ms stall gets no verdict.
        assertNull(StallCauseRules.classifyStall(evidence().copy(stallMs = 499L)))
    }

    @Test
    fun heavyFrameDropWithFullBufferIsDecode() {
        val v = StallCauseRules.classify(evidence(bufferMs = 3_000L).copy(dropPct = 12.5))
        assertEquals(StallCause.Decode, v.cause)
        // The 12.5 % drop shows as 12, and a dash stands where no slow value applies.
        assertEquals("decode;v=5;drop=12,slow=-", v.extraValue())
    }

    @Test
    fun noSettledSegmentsAndLongWaitOnChangedNetworkIsLocalNet() {
        val inFlight = SegFetch(inFlight = true, idleMs = 4_000L)
        // An in-flight fetch idle for 4 000 ms leaves no settled segment; together with a network
        // change this gives LocalNet with sub fly.
        val v = StallCauseRules.classify(evidence(listOf(inFlight)).copy(netChanged = true))
        assertEquals(StallCause.LocalNet, v.cause)
        assertEquals("fly", v.sub)
        // Evidence with no fetches still yields a verdict, and its evidence string reads segs=0.
        assertEquals("segs=0", StallCauseRules.classify(evidence()).evidence)
    }

    @Test
    fun originErrorsWithCacheMissBlameOrigin() {
        val segs = (1..3).map {
            SegFetch(requestId = "r$it", ttfbMs = 200L, bps = 5_000_000L, status = 503, cache = SegCacheHit.Miss)
        }
        val v = StallCauseRules.classify(evidence(segs))
        assertEquals(StallCause.Origin, v.cause)
        // All three fetches got 503 after 200 ms to first byte and missed the cache, so the string
        // reads miss=3/3, and w pairs that wait with the first request id r1.
        assertEquals("origin;v=5;http=503,ttfb=200,miss=3/3,w=ttfb:200@r1", v.extraValue())
    }

    @Test
    fun slowKeyFromAnotherHostBlamesOrigin() {
        val media = SegFetch(host = "m.example", ttfbMs = 100L, bps = 5_000_000L)
        val key = SegFetch(key = true, host = "k.example", ttfbMs = 1_500L)
        val v = StallCauseRules.classify(evidence(listOf(media, key)))
        assertEquals(StallCause.Origin, v.cause)
        assertEquals("key", v.sub)
        // The key fetch has no request id, so its wait is tagged with a dash.
        assertEquals("key=1500,w=ttfb:1500@-", v.evidence)
    }
}
