/*
 * Pins formatting helpers: values in units of ten thousand with selectable rounding, ceiling
 * division that rejects a zero divisor, file sizes, and millisecond durations.
 */
package com.yy.myuko.core.lang

import com.yy.myuko.core.io.FileSize
import com.yy.myuko.core.lang.extension.toTenThousandString
import com.yy.myuko.core.lang.math.RoundingMode
import com.yy.myuko.core.lang.math.ceilDiv
import com.yy.myuko.core.platform.formatDurationMs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class NumberFormatTest {
    @Test
    fun tenThousandsRoundByMode() {
        // 12345 is 1.2345 ten-thousands, shown with two decimals by default; 0 keeps them as
        // "0.00".
        assertEquals("1.23", 12_345.toTenThousandString())
        // Floor(1) turns 1.2999 into 1.2, while HalfUp(2) gives 1.30 and keeps the trailing zero.
        assertEquals("1.2", 12_999.toTenThousandString(RoundingMode.Floor(1)))
        assertEquals("1.30", 12_999.toTenThousandString(RoundingMode.HalfUp(2)))
        assertEquals("0.00", 0.toTenThousandString())
    }

    @Test
    fun ceilDivRejectsNonPositiveDivisor() {
        // 7 divided by 2 is 3.5, rounded up to 4.
        assertEquals(4, ceilDiv(7, 2))
        assertThrows(IllegalArgumentException::class.java) { ceilDiv(1, 0) }
    }

    @Test
    fun sizesAndDurationsFormat() {
        // 1536 bytes is 1536 / 1024 = 1.5 KB.
        assertEquals("1.5 KB", FileSize.getBytes(1536).toString())
        assertEquals("0 B", FileSize.Unspecified.toString())
        assertEquals("01:05", formatDurationMs(65_000))
        // 65 seconds prints as minutes and seconds; passing 3_600_000 as the second argument gives
        // the three-field form even for 90 seconds.
        assertEquals("00:01:30", formatDurationMs(90_000, 3_600_000))
    }
}
