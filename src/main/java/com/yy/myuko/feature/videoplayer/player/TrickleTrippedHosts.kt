package com.yy.myuko.feature.videoplayer.player

import android.os.SystemClock
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

/**
 * Hosts whose segment downloads trickled (came in too slowly), shared by the gateways of the
 * process, so a host that tripped for one gateway is known to the next. A trip lasts [holdMs].
 */
class TrickleTrippedHosts(
    private val holdMs: Long = 120_000L,
    private val now: () -> Long = SystemClock::elapsedRealtime,
) {
    private val trippedAt = ConcurrentHashMap<String, Long>()

    /** Marks [host] tripped; true when it was not tripped already. */
    fun trip(host: String): Boolean {
        val key = host.lowercase(Locale.ROOT)
        val t = now()
        val previous = trippedAt.put(key, t)
        return previous == null || t - previous > holdMs
    }

    fun isTripped(host: String): Boolean {
        val at = trippedAt[host.lowercase(Locale.ROOT)] ?: return false
        return now() - at <= holdMs
    }

    companion object {
        val shared = TrickleTrippedHosts()
    }
}
