/*
 * Checks that a play URL with a scheme gives no load error, while one without a scheme gives an
 * error whose detail carries a category and a cause.
 */
package com.yy.myuko.shared.domain.playback

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class PlaySourceChecksTest {
    @Test
    fun anUnplayableUrlBecomesALoadFailureTaggedForDiagnostics() {
        assertNull(PlayUrlShape.loadErrorOrNull("https://cdn.example/v.m3u8", "server"))
        val error = PlayUrlShape.loadErrorOrNull("cdn.example/v.m3u8", "server")!!
        assertEquals("play_url_invalid", error.detail?.category)
        // The cause joins the second argument with a reason, so the source "server" shows up as
        // the prefix of server.no_scheme.
        assertEquals("server.no_scheme", error.detail?.causeClass)
    }
}
