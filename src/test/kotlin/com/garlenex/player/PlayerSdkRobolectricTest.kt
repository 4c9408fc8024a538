/*
 * Exercises the parts of the player SDK that need Android classes under Robolectric: signed remote
 * config, adaptive bitrate choice, certificate-pin enforcement, kernel render-path reports, and a
 * full play against a local backend. sign() makes the signature the fetcher checks, using the same
 * key the fetcher is built with. idle() advances the main looper in step with real sleeps, so
 * reads on other threads can finish between the test's steps.
 */
package com.garlenex.player

import com.garlenex.player.config.RemoteConfigFetcher
import com.garlenex.player.internal.abr.AbrController
import com.garlenex.player.internal.abr.SlidingWindowBandwidthMeter
import com.garlenex.player.net.SecureNetworkClient
import com.garlenex.player.zqmf.ZqmIndex
import com.garlenex.player.zqmf.ZqmVariant
import com.yy.myuko.feature.videoplayer.player.GarlenexKernelRenderPath
import com.yy.myuko.feature.videoplayer.player.render.GlReason
import com.yy.myuko.feature.videoplayer.player.render.RenderPath
import android.os.Looper
import java.time.Duration
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The player SDK's remote config and ABR, which log through android.util, and its player on the main looper. */
@RunWith(RobolectricTestRunner::class)
class PlayerSdkRobolectricTest {
    /**
     * The fetcher is built with this same key, so signatures made by sign() verify.
     */
    private val key = "test-signing-key".toByteArray()
    private val payload = """{"configVersion":"7","abrSafetyFactor":0.6,"featureFlags":{"p2p_enabled":true}}"""

    /**
     * Base64 of the HMAC-SHA256 over the UTF-8 bytes of text; any change to text, even one
     * trailing space, gives a different signature.
     */
    private fun sign(text: String): String {
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(key, "HmacSHA256")) }
        return Base64.getEncoder().encodeToString(mac.doFinal(text.toByteArray()))
    }

    @Test
    fun signedRemoteConfigIsMergedAndUnsignedOrAlteredIsRejected() {
        val fetcher = RemoteConfigFetcher("http://config.invalid", key)
        // The signature covers the payload text exactly as it appears inside the envelope.
        val config = fetcher.parseAndVerify("""{"payload":$payload,"signature":"${sign(payload)}"}""")!!
        assertEquals("7", config.configVersion)
        assertEquals(0.6f, config.abrSafetyFactor)
        assertEquals(true, config.featureFlags["p2p_enabled"])
        // With no signature field, parseAndVerify returns null rather than throwing.
        assertNull(fetcher.parseAndVerify("""{"payload":$payload}"""))
        // This signature is computed over the payload plus a space, so it does not match the
        // payload that was sent.
        assertNull(fetcher.parseAndVerify("""{"payload":$payload,"signature":"${sign("$payload ")}"}"""))
    }

    @Test
    fun abrPicksTheHighestVariantUnderTheSafeBandwidthAndNeedsBufferToStepUp() {
        // Bitrates run 800, 2000 and 4000 kbps in ascending order, so returned indices 0, 1 and 2
        // map to them in that order.
        val index = ZqmIndex(
            version = 1,
            flags = 1,
            keyId = ByteArray(16),
            durationMs = 60_000,
            variants = listOf(800, 2_000, 4_000).mapIndexed { i, kbps -> ZqmVariant(kbps, 0, 0, ZqmVariant.Codec.H264, i) },
            segments = emptyList(),
            hmacSignature = ByteArray(0),
        )
        val meter = SlidingWindowBandwidthMeter()
        val abr = AbrController(meter)
        assertEquals(0, abr.selectVariant(index, 10_000)) // no estimate yet
        meter.recordSample(1_000, 500_000) // 4000 kbps; 0.8 of it fits 2000 but not 4000
        assertEquals(0, abr.selectVariant(index, 5_000)) // buffer too short to step up
        // With 9 s of buffer the step up is allowed, and 2000 kbps is the highest bitrate under
        // 0.8 × 4000 = 3200.
        assertEquals(1, abr.selectVariant(index, 9_000))
        assertEquals(0, abr.selectVariant(index, 2_000)) // low buffer drops to the first variant
    }

    @Test
    fun requiredPinningRefusesAHostThatNoPinCovers() {
        // The pins live on the shared SecureNetworkClient object, so they stay in force for the
        // calls that follow; one host gets a pin and the other gets none.
        SecureNetworkClient.updatePins(mapOf("pinned.example" to listOf("sha256/" + "A".repeat(43) + "=")))
        SecureNetworkClient.openConnection("https://pinned.example/key", requirePinning = true)
        // A host missing from the pin map throws IllegalStateException when pinning is required.
        assertThrows(IllegalStateException::class.java) {
            SecureNetworkClient.openConnection("https://gateway.example/key", requirePinning = true)
        }
    }

    @Test
    fun aKernelReportOfTheGlPathWithItsReasonAnswersTheGlReasonQuery() {
        val player = GarlenexPlayer(RuntimeEnvironment.getApplication())
        val renderPath = GarlenexKernelRenderPath(player)
        // The report names the path before the colon and the GL reason after it.
        renderPath.onKernelReport("gl:hdr")
        assertEquals(RenderPath.GL, renderPath.current)
        assertEquals(GlReason.HDR, renderPath.glReason())
        player.release()
    }

    /** Idles the main looper [ms] of clock time in small steps, letting background reads land in real time. */
    private fun idle(ms: Long, until: () -> Boolean = { false }) {
        // The loop checks until before every step, so it can stop early. ms is used up in 10 ms
        // steps, so a value that is not a multiple of 10 rounds up; for example, 5 still runs one
        // step.
        var left = ms
        while (left > 0 && !until()) {
            Thread.sleep(10)
            // The looper clock moves exactly as far as the sleep, so looper time keeps pace with
            // the real time that background reads need.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            left -= 10
        }
    }

    @Test
    fun aPlayedWavPlaysThroughToItsEndAndAMissingOneFails() {
        // Film 301's episodes last one second here (the seed's episodeSeconds), so the WAV plays through in the test.
        val seed = backend.BackendServer::class.java.getResource("/backend/seed.json")!!.readText()
            .replace("\"episodeSeconds\": 360", "\"episodeSeconds\": 1")
        // start() returns the port the backend listens on, and that port is joined to the base
        // URL.
        val base = "http://127.0.0.1:" + backend.BackendServer(seed).start()
        val player = GarlenexPlayer(RuntimeEnvironment.getApplication())
        val seen = mutableListOf<String>()
        // Holds the last reported position and duration, both in ms.
        var lastProgress = 0L to 0L
        var failure: GarlenexError? = null
        // The callbacks append to seen in the order they fire, so the list checks below test both
        // order and the absence of repeats.
        player.addListener(object : GarlenexPlayerListener {
            override fun onPrepared() { seen += "prepared" }
            override fun onFirstFrameRendered(elapsedMs: Long) { seen += "first_frame" }
            override fun onProgress(positionMs: Long, durationMs: Long) { lastProgress = positionMs to durationMs }
            override fun onCompleted() { seen += "completed" }
            override fun onError(error: GarlenexError) { failure = error }
        })

        // The player reads the WAV's length, then plays on the clock.
        player.play("$base/media/301/1.wav", PlayOption.Builder().build())
        // play() returns while still PREPARING, because reading the WAV's length happens later.
        assertEquals(PlayState.PREPARING, player.state)
        // Waits up to 10 s, stopping as soon as preparation ends, whether it succeeds or fails.
        idle(10_000) { player.state != PlayState.PREPARING }
        assertEquals(PlayState.PLAYING, player.state)
        // The seed's one-second episodes give a duration of exactly 1000 ms.
        assertEquals(1_000L, player.duration)
        assertEquals(listOf("prepared", "first_frame"), seen)

        idle(500)
        // Position follows the looper clock: 500 ms idled gives 500 ms, and onProgress reported
        // the same position and duration.
        assertEquals(500L, player.currentPosition)
        assertEquals(500L to 1_000L, lastProgress)
        player.pause()
        val pausedAt = player.currentPosition
        // While paused, a full second of idling changes neither the state nor the position.
        idle(1_000)
        assertEquals(PlayState.PAUSED, player.state)
        assertEquals(pausedAt, player.currentPosition)

        // At double speed the second half takes a quarter of a second.
        player.setSpeed(2f)
        player.resume()
        // The remaining 500 ms of media takes 250 ms at 2x, so 300 ms covers it; the position then
        // stops at the 1000 ms duration.
        idle(300)
        assertEquals(PlayState.COMPLETED, player.state)
        assertEquals(1_000L, player.currentPosition)
        // completed fires once, and resume does not repeat prepared or first_frame.
        assertEquals(listOf("prepared", "first_frame", "completed"), seen)

        // An episode the backend does not have answers 404: the request fails as the engine's errors do.
        val missing = player.play("$base/media/301/9.wav", PlayOption.Builder().build())
        // The same player is reused for the second play, and the wait ends once preparation is
        // over.
        idle(10_000) { player.state != PlayState.PREPARING }
        assertEquals(PlayState.ERROR, player.state)
        // The cast fails the test if the reported error is any other GarlenexError type.
        val failed = failure as GarlenexError.PlaybackFailed
        assertEquals(2004, failed.engineErrorCode)
        assertTrue(failed.isEngineNetworkError)
        // play() returned a request id, and the failure belongs to that request, which is still
        // the active one.
        assertEquals(missing, player.activeRequestId)
        player.release()
    }
}
