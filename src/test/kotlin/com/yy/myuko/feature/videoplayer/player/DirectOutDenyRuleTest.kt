/*
 * Matches space-separated key=value deny entries against a device's traits. An entry applies only
 * when every condition holds, and its decoder conditions come back as patterns to deny.
 */
package com.yy.myuko.feature.videoplayer.player

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class DirectOutDenyRuleTest {
    @Test
    fun anEntryOfSeveralConditionsAppliesOnlyWhenAllHold() {
        val device = DirectOutDeviceTraits(model = "M2012K11AC", brands = listOf("Xiaomi"), socs = listOf("SM8250"), sdk = 30, device = "alioth")
        // Brand matching ignores case: xiaomi matches Xiaomi, and sdk 30 is within sdk_max=30.
        assertTrue(DirectOutDenyRule.matches("brand=xiaomi sdk_max=30", device))
        // sdk 30 is above sdk_max=29, so the entry fails even though the brand matches.
        assertFalse(DirectOutDenyRule.matches("brand=xiaomi sdk_max=29", device))
        // SM8* matches SM8250 as a prefix wildcard, so the entry's decoder pattern is returned.
        assertEquals(listOf("c2.qti.*"), DirectOutDenyRule.decoderDenyPatterns("soc=SM8* decoder=c2.qti.*", device))
    }
}
