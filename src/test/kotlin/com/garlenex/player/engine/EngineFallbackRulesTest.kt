/*
 * Checks EngineFallbackManager's static rules: the first-frame timeout chosen from network type
 * and resolution, and the error codes and messages on which a failing engine is kept rather than
 * replaced. It also checks that IjkEngine's play() keeps the option's headers, start position and
 * forced software decoding.
 */
package com.garlenex.player.engine

import com.garlenex.player.PlayOption
import com.garlenex.player.internal.IjkBridge
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class EngineFallbackRulesTest {
    @Test
    fun firstFrameTimeoutRaisedForUhdOnly() {
        // On Wi-Fi, 1080p gets 9000 ms, while 2160p is raised to 12000 ms.
        assertEquals(9_000L, EngineFallbackManager.firstFrameTimeoutFor(wifi = true, width = 1920, height = 1080))
        assertEquals(12_000L, EngineFallbackManager.firstFrameTimeoutFor(wifi = true, width = 3840, height = 2160))
        // An unknown size of 0x0 counts as not UHD and gets the same 9000 ms as 1080p.
        assertEquals(9_000L, EngineFallbackManager.firstFrameTimeoutFor(wifi = true, width = 0, height = 0))
        // Off Wi-Fi, even 720p gets 12000 ms, so the network type alone can raise the timeout.
        assertEquals(12_000L, EngineFallbackManager.firstFrameTimeoutFor(wifi = false, width = 1280, height = 720))
    }

    @Test
    fun maoErrorsThatKeepTheEngine() {
        // A source stall and an unsupported size are reported without falling back; so is -23 only
        // when the message names an MPEG-4 tool no engine decodes.
        assertTrue(EngineFallbackManager.isSourceStallWithoutFallback(EngineType.MAO, -9013))
        // The same code -9013 on IJK is not treated as a stall to keep the engine for.
        assertFalse(EngineFallbackManager.isSourceStallWithoutFallback(EngineType.IJK, -9013))
        assertTrue(EngineFallbackManager.isUnsupportedSizeFailure(EngineType.MAO, -9010, "decoder: unsupported size 8192x4320"))
        assertTrue(EngineFallbackManager.isUnsupportedWithoutAlternative(EngineType.MAO, -23, "mpeg4 part2 uses GMC"))
        // For -23 the message decides: another message on MAO is not kept.
        assertFalse(EngineFallbackManager.isUnsupportedWithoutAlternative(EngineType.MAO, -23, "unsupported codec"))
        // On MEDIA3, -23 is not kept even when the message names GMC.
        assertFalse(EngineFallbackManager.isUnsupportedWithoutAlternative(EngineType.MEDIA3, -23, "gmc"))
    }

    @Test
    fun ijkPlayKeepsTheOptionsHeadersStartAndDecodeMode() {
        val engine = IjkEngine()
        val option = PlayOption.Builder().headers(mapOf("Referer" to "https://a.example/")).startPosition(42_000L)
            .forceSoftwareDecode(true).build()
        engine.play("https://a.example/v.m3u8", option)
        // saveState() reports what play() took from the option, so the headers and start position
        // carry into the saved state.
        val state = engine.saveState()
        assertEquals(mapOf("Referer" to "https://a.example/"), state.headers)
        assertEquals(42_000L, state.positionMs)
        // forceSoftwareDecode(true) turns into the SOFTWARE codec mode.
        assertEquals(IjkBridge.CodecMode.SOFTWARE, engine.codecMode)
    }
}
