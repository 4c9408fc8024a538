/*
 * Runs MaoCachePrewarm.runOnce with a kernel that records the limit it receives, and checks that
 * the first run configures the media cache with 192 MiB.
 */
package com.yy.myuko.feature.videoplayer.player

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class MaoCachePrewarmTest {
    @Test
    fun theFirstRunGivesTheMediaCacheA192MegabyteLimit() {
        var limit = 0L
        val configured = MaoCachePrewarm.runOnce(File("target"), object : MaoCachePrewarm.Kernel {
            override fun configure(dir: String, limitBytes: Long, reserveBytes: Long): Boolean {
                limit = limitBytes
                return true
            }
        })
        assertTrue(configured)
        // 192 * 1024 * 1024 is 201,326,592 bytes.
        assertEquals(192L * 1024 * 1024, limit)
    }
}
