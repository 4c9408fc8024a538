/*
 * Maps free disk space to a cache tier and then to a fixed set of cache limits for that tier, and
 * formats both as one log line. limitsFor calls tierOf, so the thresholds exist in one place only,
 * and logLine prints sizes in whole mebibytes.
 */
package com.yy.myuko.core.io

import kotlin.ranges.coerceIn

object CacheTierPolicy {
 private const val MB = 1024L * 1024L
 private const val GB = 1024L * MB

 // Maps free disk space to a cache tier; non-positive means the free space is not known.
 fun tierOf(freeBytes: Long): CacheTier = when {
  // Checks run from the top and the first match wins, so each tier covers a range of free space,
  // such as 2 GB up to just under 4 GB for TIGHT.
  freeBytes <= 0L -> CacheTier.UNKNOWN
  freeBytes >= 10L * GB -> CacheTier.AMPLE
  freeBytes >= 4L * GB -> CacheTier.NORMAL
  freeBytes >= 2L * GB -> CacheTier.TIGHT
  freeBytes >= 1L * GB -> CacheTier.LOW
  freeBytes >= 500L * MB -> CacheTier.CRITICAL
  else -> CacheTier.FULL
 }

 fun limitsFor(freeBytes: Long): CacheTierLimits =
  when (val tier = tierOf(freeBytes)) {
   CacheTier.AMPLE -> CacheTierLimits(tier, 512 * MB, true, 256 * MB, 64 * MB, true)
   // Takes 5% of free space, clamped to a range: 6 GB gives 307.2 MB, which is raised to 310 MB,
   // while 9 GB gives about 460.8 MB and is kept.
   CacheTier.NORMAL -> CacheTierLimits(
    tier = tier,
    playbackCacheBytes = (freeBytes * 0.05).toLong().coerceIn(310 * MB, 512 * MB),
    p2pDiskAllowed = true,
    p2pCapBytes = 256 * MB,
    skinsDiskBytes = 64 * MB,
    prefetchEnabled = true,
   )
   CacheTier.TIGHT -> CacheTierLimits(tier, 310 * MB, true, 64 * MB, 64 * MB, true)
   CacheTier.LOW -> CacheTierLimits(tier, 180 * MB, false, 0, 32 * MB, true)
   CacheTier.CRITICAL -> CacheTierLimits(tier, 66 * MB, false, 0, 32 * MB, false)
   CacheTier.FULL -> CacheTierLimits(tier, 32 * MB, false, 0, 32 * MB, false)
   CacheTier.UNKNOWN -> CacheTierLimits(tier, 192 * MB, true, 256 * MB, 64 * MB, true)
  }

 /**
  * An unknown free size prints as -1, and every byte count is truncated to whole MB by integer
  * division.
  */
 fun logLine(freeBytes: Long, limits: CacheTierLimits, source: String): String =
  "cache_tier free=${if (freeBytes > 0) freeBytes / MB else -1L} tier=${limits.tier.label} " +
    "playback=${limits.playbackCacheBytes / MB} p2p_disk=${limits.p2pDiskAllowed} " +
    "p2p_cap=${limits.p2pCapBytes / MB} skins=${limits.skinsDiskBytes / MB} " +
    "prefetch=${limits.prefetchEnabled} src=$source"
}
