/*
 * Checks historyEpisodeLabel, which turns an episode name and its index into a two-digit Numbered
 * label, a Named label or null.
 */
package com.yy.myuko.shared.presentation.screen.history

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class HistoryEpisodeLabelTest {
    @Test
    fun numericNamesArePaddedToTwoDigits() {
        // The number in the name wins over index 3, and 007 is cut to two digits.
        assertEquals(HistoryEpisodeLabel.Numbered("07"), historyEpisodeLabel("第007集", 3))
        assertEquals(HistoryEpisodeLabel.Numbered("12"), historyEpisodeLabel("12集", 3))
        // An empty name falls back on the index; a non-positive index gives no label.
        assertEquals(HistoryEpisodeLabel.Numbered("05"), historyEpisodeLabel("  ", 5))
        assertNull(historyEpisodeLabel("", 0))
    }

    @Test
    fun seasonPlaceholderAndRawNames() {
        // A season name is rebuilt without zero padding.
        assertEquals(HistoryEpisodeLabel.Named("第2季 第3集"), historyEpisodeLabel("第02季第003集", 1))
        // HD gives no label, yet 0 and 番外篇 are kept whole as Named labels.
        assertNull(historyEpisodeLabel("HD", 1))
        assertEquals(HistoryEpisodeLabel.Named("0"), historyEpisodeLabel("0", 1))
        assertEquals(HistoryEpisodeLabel.Named("番外篇"), historyEpisodeLabel("番外篇", 1))
    }
}
