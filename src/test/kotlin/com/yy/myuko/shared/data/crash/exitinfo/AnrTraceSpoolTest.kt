/*
 * Builds an ANR trace that cannot be shrunk below a tiny gzip limit. It checks that AnrTraceSpool
 * still marks the report as cut and writes a gzip file that decompresses all the way to its end.
 */
package com.yy.myuko.shared.data.crash.exitinfo

import com.yy.myuko.shared.domain.crash.model.CrashReport
import java.io.File
import java.nio.file.Files
import java.util.Random
import java.util.zip.GZIPInputStream
import org.junit.Assert.assertTrue
import org.junit.Test

class AnrTraceSpoolTest {
    /** A poorly compressible head before a long compressible tail keeps the gzip over the limit after four rounds. */
    @Test
    fun aTraceThatStaysTooLargeIsStoredAsACompleteGzip() {
        val dir = Files.createTempDirectory("anr").toFile()
        val alphabet = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789._"
        val random = Random(7)
        // Thirty lines of 97 seeded random characters from a 64-symbol alphabet. The fixed seed
        // keeps the bytes identical on every run.
        val head = (1..30).joinToString("") { "at " + (1..97).map { alphabet[random.nextInt(64)] }.joinToString("") + "\n" }
        // Twelve thousand identical frames follow, which compress very well.
        val traces = head + "at a.B.c(B.kt:1)\n".repeat(12_000)
        val main = CrashReport(
            crashId = "anr1", occurredAt = 1L, threadName = "main", exceptionClass = "ANR", message = null,
            stackTrace = "", appVersion = "1", osVersion = "14", deviceModel = "m", hotplugVersion = null, uptimeMs = 0L,
        )

        // The random head holds about 2,900 characters at roughly six bits each, close to 2,200
        // bytes once compressed. That stays above the 1,000-byte limit however much of the tail is
        // cut.
        val spooled = AnrTraceSpool(dir, maxGzipBytes = 1_000, fullTraceParts = true).spool(main, traces.encodeToByteArray())!!

        assertTrue(spooled.cut)
        val text = GZIPInputStream(File(dir, "anr1.gz").inputStream()).use { it.readBytes() }.decodeToString()
        // Reading to the end without an exception, then finding the trailing " bytes]" line, shows
        // that the gzip stream was written whole.
        assertTrue(text.endsWith(" bytes]\n"))
    }
}
