/*
 * Parses SRT and WebVTT text into lists of SubtitleCue, with times in milliseconds.
 */
package com.garlenex.player.subtitle

import org.junit.Assert.assertEquals
import org.junit.Test

class SubtitleParserTest {
    @Test
    fun srtWithWindowsLineEndingsSplitsIntoCues() {
        // Uses CRLF line endings throughout, including the blank line between cues; the cue text
        // must come out with no trailing carriage return.
        val srt = "1\r\n00:00:01,000 --> 00:00:02,000\r\nHello\r\n\r\n2\r\n00:00:03,000 --> 00:00:04,000\r\nWorld\r\n"
        assertEquals(
            listOf(SubtitleCue(1_000, 2_000, "Hello"), SubtitleCue(3_000, 4_000, "World")),
            SubtitleParser.parseSrt(srt),
        )
    }

    @Test
    fun webVttKeepsPeriodsInTextAndReadsShortTimesWithCueSettings() {
        // The times are minutes:seconds.millis with no hours, and a cue setting follows the end
        // time.
        val vtt = "WEBVTT\n\n00:01.500 --> 00:03.000 align:start\nIt ends. Really.\n"
        assertEquals(listOf(SubtitleCue(1_500, 3_000, "It ends. Really.")), SubtitleParser.parseWebVtt(vtt))
    }
}
