package com.yy.myuko.feature.videoplayer.player

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class GatewayKeyCacheTest {
    @Test
    fun fullCacheEvictsOnlyForANewKey() {
        val now = 5_000_000_000_000L // later than anything other tests stored, so those entries expire
        repeat(16) { GatewayKeyCache.put("k$it", byteArrayOf(it.toByte()), now + it) }
        // Overwriting a stored key at capacity keeps every other entry.
        assertTrue(GatewayKeyCache.put("k5", byteArrayOf(55), now + 20))
        assertNotNull(GatewayKeyCache.get("k0", now + 20))
        assertArrayEquals(byteArrayOf(55), GatewayKeyCache.get("k5", now + 20))
        // A new key evicts the oldest one.
        assertTrue(GatewayKeyCache.put("new", byteArrayOf(1), now + 21))
        assertNull(GatewayKeyCache.get("k0", now + 21))
        assertNotNull(GatewayKeyCache.get("k1", now + 21))
    }
}
