package com.yy.myuko.shared.data.ad

import com.yy.myuko.shared.data.ad.api.GetSignatureResponse
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Test

class GetSignatureResponseTest {
    @Test
    fun missingFieldsReachTheDomainAsTheirWireDefaults() {
        // ignoreUnknownKeys lets the extra key through; without it, kotlinx decoding throws on
        // that key.
        val signature = Json { ignoreUnknownKeys = true }
            .decodeFromString(GetSignatureResponse.serializer(), """{"signature":"s1","expiresIn":300,"extra":1}""")
            .toDomain()
        assertEquals("s1", signature.signature)
        assertEquals(300L, signature.expiresInSeconds)
        assertEquals(-1, signature.remainingToday)
        assertEquals(true, signature.shouldShow)
        assertEquals("", signature.denyReason)
    }
}
