/*
 * Checks cache tiering from free bytes, and the clearing of a named cache directory. Free space
 * maps to a tier: 0 is UNKNOWN, 499 MB is FULL, 10 GB is AMPLE. The playback limit is a share of
 * free space raised to a floor. sizeBytes counts all files recursively. clear removes regular
 * files and subdirectories but leaves the .tmp file and the directory itself.
 */
package com.yy.myuko.core.io

import kotlinx.io.files.Path
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File
import java.nio.file.Files

class CachePolicyTest {
    private val mb = 1024L * 1024L

    @Test
    fun tiersFollowFreeSpaceAndNormalPlaybackIsClamped() {
        assertEquals(CacheTier.UNKNOWN, CacheTierPolicy.tierOf(0))
        assertEquals(CacheTier.FULL, CacheTierPolicy.tierOf(499 * mb))
        assertEquals(CacheTier.AMPLE, CacheTierPolicy.tierOf(10L * 1024 * mb))
        // 4 GB free: 5% is 204.8 MB, raised to the 310 MB floor.
        assertEquals(310 * mb, CacheTierPolicy.limitsFor(4L * 1024 * mb).playbackCacheBytes)
        // A negative free-space value still produces a log line, with tier "unknown".
        assertTrue(CacheTierPolicy.logLine(-1, CacheTierPolicy.limitsFor(-1), "t").startsWith("cache_tier free=-1 tier=unknown"))
    }

    @Test
    fun clearEmptiesTheDirectoryButKeepsTempFilesWhenAsked() {
        val root = Files.createTempDirectory("cache").toFile()
        val dir = File(root, ClearableCache.P2P_ENGINE.dirName).apply { mkdirs() }
        File(dir, "a.bin").writeBytes(ByteArray(100))
        File(dir, "b.tmp").writeBytes(ByteArray(50))
        File(dir, "sub").mkdirs()
        // Sizes are 100, 50 and 30 bytes, so a recursive total including the .tmp file is 130.
        File(dir, "sub/c").writeBytes(ByteArray(30))
        // Wraps the temp root as a kotlinx-io path, the form the policy API takes.
        val cacheRoot = SystemPath(Path(root.path))

        assertEquals(130L, CacheClearPolicy.sizeBytes(cacheRoot, ClearableCache.P2P_ENGINE))
        CacheClearPolicy.clear(cacheRoot, ClearableCache.P2P_ENGINE)

        assertTrue(dir.isDirectory)
        assertEquals(listOf("b.tmp"), dir.list()!!.toList())
        assertFalse(File(dir, "sub").exists())
        root.deleteRecursively()
    }
}
