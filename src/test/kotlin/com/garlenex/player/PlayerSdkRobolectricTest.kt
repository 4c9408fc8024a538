package com.garlenex.player

import com.garlenex.player.config.RemoteConfigFetcher
import com.garlenex.player.internal.abr.AbrController
import com.garlenex.player.internal.abr.SlidingWindowBandwidthMeter
import com.garlenex.player.zqmf.ZqmIndex
import com.garlenex.player.zqmf.ZqmVariant
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The player SDK's remote config and ABR, which log through android.util. */
@RunWith(RobolectricTestRunner::class)
class PlayerSdkRobolectricTest {
    private val key = "test-signing-key".toByteArray()
    private val payload = """{"configVersion":"7","abrSafetyFactor":0.6,"featureFlags":{"p2p_enabled":true}}"""

    private fun sign(text: String): String {
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(key, "HmacSHA256")) }
        return Base64.getEncoder().encodeToString(mac.doFinal(text.toByteArray()))
    }

    @Test
    fun signedRemoteConfigIsMergedAndUnsignedOrAlteredIsRejected() {
        val fetcher = RemoteConfigFetcher("http://config.invalid", key)
        val config = fetcher.parseAndVerify("""{"payload":$payload,"signature":"${sign(payload)}"}""")!!
        assertEquals("7", config.configVersion)
        assertEquals(0.6f, config.abrSafetyFactor)
        assertEquals(true, config.featureFlags["p2p_enabled"])
        assertNull(fetcher.parseAndVerify("""{"payload":$payload}"""))
        assertNull(fetcher.parseAndVerify("""{"payload":$payload,"signature":"${sign("$payload ")}"}"""))
    }

    @Test
    fun abrPicksTheHighestVariantUnderTheSafeBandwidthAndNeedsBufferToStepUp() {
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
        assertEquals(1, abr.selectVariant(index, 9_000))
        assertEquals(0, abr.selectVariant(index, 2_000)) // low buffer drops to the first variant
    }
}
