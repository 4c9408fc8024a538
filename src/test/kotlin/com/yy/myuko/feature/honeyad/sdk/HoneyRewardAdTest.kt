/*
 * Checks DefaultHoneyAdProtocolCodec in both directions. A reward request session encodes to JSON
 * carrying its request id and options, and JSON events tagged by a type field decode to
 * HoneyRewardAdEvent values.
 */
package com.yy.myuko.feature.honeyad.sdk

import com.yy.myuko.feature.honeyad.sdk.model.HoneyAdRequestSession
import com.yy.myuko.feature.honeyad.sdk.model.HoneyRewardAdEvent
import com.yy.myuko.feature.honeyad.sdk.model.HoneyRewardAdRequest
import com.yy.myuko.feature.honeyad.sdk.transport.DefaultHoneyAdProtocolCodec
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class HoneyRewardAdTest {
    @Test
    fun sessionsAndEventsGoOverTheWireAsTaggedJson() {
        val codec = DefaultHoneyAdProtocolCodec()
        val json = codec.encodeRewardSession(
            HoneyAdRequestSession("r1", "app", HoneyRewardAdRequest("p1", options = mapOf("scene" to "vip"))),
        )
        assertTrue(json.contains("\"requestId\":\"r1\"") && json.contains("\"scene\":\"vip\""))
        // Fields the event type does not use, such as extra, are ignored when decoding.
        assertEquals(HoneyRewardAdEvent.Closed, codec.decodeRewardEvent("""{"type":"closed","extra":1}"""))
        assertTrue(codec.decodeRewardEvent("""{"type":"closed"}""").isClosed)
        // The load_failed code and message are both strings and pass unchanged into LoadFailed.
        assertEquals(
            HoneyRewardAdEvent.LoadFailed("700000", "no fill"),
            codec.decodeRewardEvent("""{"type":"load_failed","code":"700000","message":"no fill"}"""),
        )
    }
}
