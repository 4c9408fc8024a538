package com.yy.myuko.shared.presentation.link

import com.yy.myuko.shared.domain.link.LinkSource
import kotlin.time.Clock

internal fun currentEpochMillis(): Long = Clock.System.now().toEpochMilliseconds()

/** Lets the "link cannot be opened" tip show at most once per [intervalMs] for each link source. */
class LinkRejectTipThrottle(private val intervalMs: Long = 3_000L) {
    private val lastShownAt = mutableMapOf<LinkSource, Long>()

    fun shouldShow(source: LinkSource, nowMs: Long): Boolean = synchronized(lastShownAt) {
        val last = lastShownAt[source]
        if (last != null && nowMs - last < intervalMs) return false
        lastShownAt[source] = nowMs
        true
    }

    companion object {
        /** One throttle for every opener of the process. */
        val shared = LinkRejectTipThrottle()
    }
}
