package com.yy.myuko.feature.videoplayer.player

import java.util.Locale

/**
 * The first-frame stall timeout [timeoutMs], capped by [capMs] (negative caps count as 0); uncapped when [capMs] is null.
 */
fun cappedFirstFrameStallTimeoutMs(timeoutMs: Long, capMs: Long?): Long {
    if (capMs == null) return timeoutMs
    // Example: timeout 15000 with cap 8000 gives 8000; cap -5 gives 0.
    return minOf(timeoutMs, capMs.coerceAtLeast(0L))
}

/**
 * The lower-cased host of [url] (bracketed for IPv6 literals), without user info and port; null when there is none.
 */
fun hostOfUrl(url: String): String? {
    // A url with no "://" has no host.
    val rest = url.substringAfter("://", "").takeIf { it.isNotEmpty() } ?: return null
    val authority = rest.substringBefore('/').substringBefore('?').substringBefore('#').substringAfterLast('@')
    val host = (
        if (authority.startsWith("[")) authority.substringBefore(']') + "]" else authority.substringBefore(':')
        ).lowercase(Locale.ROOT)
    return host.takeIf { it.isNotEmpty() }
}

/**
 * True when either host set is missing or empty, or when [current] holds a host (case-insensitively) not in [previous].
 */
fun slowStartHostsChanged(previous: Set<String>?, current: Set<String>?): Boolean {
    if (previous.isNullOrEmpty() || current.isNullOrEmpty()) return true
    val known = previous.mapTo(HashSet()) { it.lowercase(Locale.ROOT) }
    // Only added hosts count; a host that disappeared alone does not mark a change.
    return current.any { it.lowercase(Locale.ROOT) !in known }
}

/**
 * Hosts of up to [count] segments starting with the one playing at [positionMs] (the last segment when the position lies
 * past the end); null when the inputs do not line up or no host is found.
 */
fun upcomingSegmentHostsOf(segmentUris: List<String>, durationsMs: List<Long>, positionMs: Long, count: Int): Set<String>? {
    if (segmentUris.isEmpty() || durationsMs.size != segmentUris.size || count <= 0) return null
    var startIndex = segmentUris.lastIndex
    var segmentStartMs = 0L
    for (index in durationsMs.indices) {
        // Example: durations [4000, 4000, 4000] at position 5000 select index 1; position 12000 or
        // later keeps the last index.
        if (positionMs < durationsMs[index] + segmentStartMs) {
            startIndex = index
            break
        }
        segmentStartMs += durationsMs[index]
    }
    // Segment order is kept, and uris without a host are skipped.
    val hosts = segmentUris.drop(startIndex.coerceAtLeast(0)).take(count).mapNotNullTo(LinkedHashSet()) { hostOfUrl(it) }
    return hosts.takeIf { it.isNotEmpty() }
}
