/*
 * Checks redact on JSON bodies: credential fields are masked inside nested objects and arrays. The
 * accessToken value keeps its first four characters before ***, while the short pwd and sign
 * values become *** alone. Spaced JSON with nothing to mask, and text that is not JSON, come back
 * unchanged.
 */
package com.yy.myuko.api.logging

import org.junit.Assert.assertEquals
import org.junit.Test

class JsonBodyRedactionTest {
    @Test
    fun credentialsAreMaskedAtAnyDepthAndOtherTextIsKept() {
        assertEquals(
            """{"user":"u1","auth":{"accessToken":"abcd***","pwd":"***"},"items":[{"sign":"***"}]}""",
            JsonBodyRedaction.redact(
                """{"user":"u1","auth":{"accessToken":"abcdefghijkl","pwd":"p"},"items":[{"sign":"x"}]}""",
            ),
        )
        val untouched = """{ "user": "u1" }"""
        assertEquals(untouched, JsonBodyRedaction.redact(untouched))
        assertEquals("token=abc", JsonBodyRedaction.redact("token=abc"))
    }
}
