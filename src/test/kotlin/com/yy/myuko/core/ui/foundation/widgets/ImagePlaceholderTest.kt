/*
 * Checks the timing of the limited-then-intermittent shimmer sweep, and that sanitizeCoverModel
 * trims and normalises cover URLs while recording which problem it found.
 */
package com.yy.myuko.core.ui.foundation.widgets

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ImagePlaceholderTest {
    private val ms = 1_000_000L

    @Test
    fun intermittentShimmerBurstsThenRestsBetweenSweeps() {
        val sweep = ShimmerSweep(ImageShimmerPolicy.LimitedThenIntermittent)
        // At time zero the sweep asks for its next frame straight away.
        assertEquals(0L, sweep.advance(0L))
        assertFalse(sweep.isInfinite)
        // 2.7 s in: 0.5 s into the 1.9 s rest, so the next frame is 1.4 s away.
        assertEquals(2_700 * ms + 1_400 * ms, sweep.advance(2_700 * ms))
        // While resting after the burst the sweep holds at full progress and now reports
        // isInfinite, which was false at the start.
        assertEquals(1f, sweep.progress)
        assertTrue(sweep.isInfinite)
    }

    @Test
    fun coverModelsAreNormalised() {
        // The leading space is trimmed and the protocol-relative URL gains an https scheme, with
        // the issue kept beside the URL.
        assertEquals(CoverModel("https://cdn.example/a.jpg", CoverUrlIssue.ProtocolRelative), sanitizeCoverModel(" //cdn.example/a.jpg"))
        // A host and port without a scheme is flagged as NoScheme.
        assertEquals(CoverUrlIssue.NoScheme, sanitizeCoverModel("example.com:443/a.jpg").issue)
        // A well-formed https URL passes through with no issue.
        assertEquals(CoverModel("https://x/a.jpg", null), sanitizeCoverModel("https://x/a.jpg"))
    }
}
