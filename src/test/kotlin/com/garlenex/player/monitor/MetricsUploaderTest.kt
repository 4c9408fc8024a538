/*
 * Builds a metrics report whose error message holds quotes, a newline and a backslash, and
 * serialises it while a German default locale is set. It then parses the result with
 * kotlinx.serialization, so both string escaping and locale-independent number formatting are
 * checked.
 */
package com.garlenex.player.monitor

import java.util.Locale
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Test

class MetricsUploaderTest {
    @Test
    fun aReportWithQuotesAndLineBreaksOnACommaLocaleIsValidJson() {
        val report = MetricsReport(
            "app", "v1", "fp", "s1", "error", 502, "bad \"gateway\"\nat C:\\cdn", 0, 60_000, 60_000, 1, 1_500,
            "Pixel", "Google", "15", 35, "arm64", 8_192, true, true, "wifi", "", 20_000, -60, "hls", "mao", "hw", "1080p", 4_000,
        )
        val saved = Locale.getDefault()
        // The German locale writes decimals with a comma; finally restores the saved default even
        // if building throws, so other tests keep their locale.
        Locale.setDefault(Locale.GERMANY)
        val body = try { MetricsUploader.buildReportJson(report) } finally { Locale.setDefault(saved) }

        val json = Json.parseToJsonElement(body).jsonObject
        assertEquals(report.errorMessage, json.getValue("errorMessage").jsonPrimitive.content)
        // The ratio must come out with a dot and four decimal places.
        assertEquals("0.0250", json.getValue("stutterRatio").jsonPrimitive.content)
    }
}
