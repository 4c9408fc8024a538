package com.yy.myuko.feature.advertising

import android.os.SystemClock
import androidx.compose.runtime.internal.StabilityInferred
import com.yy.myuko.core.platform.logger
import java.util.HashMap

/**
 * Process-scoped, in-memory record of placements whose aggregate keeps failing.
 *
 * A failed aggregate ticks the placement's streak only while the gate is in
 * AdAbiGate.Mode.Abi32Filtered, the device is online and no allowed source has
 * been seen for the placement. After 2 consecutive failures, [isEmpty] reports
 * the placement as empty for the TTL. After the TTL the placement is allowed to
 * probe once again. A started allowed source or a successful aggregate clears
 * the state.
 */
@StabilityInferred(parameters = 0)
object Abi32EmptyPlacements {
    /** How long a placement stays marked empty. */
    private const val TTL_MS = 10 * 60_000L

    /** Consecutive observed failures required before the placement is skipped. */
    private const val MIN_NO_AD_STREAK = 2

    private val log = logger("Advertising.Abi32Empty")

    class State {
        // 0L means the placement is not marked empty.
        var emptyUntil: Long = 0L
        var streak: Int = 0
        var allowedSeen: Boolean = false
    }

    private val states = HashMap<String, State>()

    // The map is cleared when it grows past 128 entries and a new placement arrives.
    private fun state(placementId: String): State =
        states[placementId] ?: State().also {
            if (states.size > 128) states.clear()
            states[placementId] = it
        }

    private val systemNow: () -> Long =
        {
            runCatching { SystemClock.elapsedRealtime() }.getOrDefault(0L)
        }

    private val systemOnline: () -> Boolean = { AdFirmBreaker.isOnline() }

    private val systemActive: () -> Boolean = { AdAbiGate.mode == AdAbiGate.Mode.Abi32Filtered }

    private val systemLog: (String) -> Unit = { line -> log.i { line } }

    @Volatile
    private var nowMs: () -> Long = systemNow

    @Volatile
    private var online: () -> Boolean = systemOnline

    @Volatile
    private var active: () -> Boolean = systemActive

    @Volatile
    private var logLine: (String) -> Unit = systemLog

    /** True when the placement is marked empty; allows one probe after TTL expiry. */
    fun isEmpty(placementId: String?): Boolean {
        if (placementId.isNullOrEmpty()) return false
        val now = nowMs()
        val expired =
            synchronized(this) {
                val s = states[placementId] ?: return false
                if (s.emptyUntil == 0L) return false
                if (s.emptyUntil > now) return true
                s.emptyUntil = 0L
                s.streak = 1
                true
            }
        if (expired) {
            logLine("abi32_empty_placement expire placementId=$placementId probe=1")
        }
        return false
    }

    /** Records a failed aggregate for [placementId]; marks it empty after repeated failures. */
    fun onAggregateFailed(placementId: String?) {
        if (placementId.isNullOrEmpty()) return
        if (!runCatching { active() }.getOrDefault(false)) return
        val now = nowMs()
        val streak =
            synchronized(this) {
                val s = state(placementId)
                if (s.allowedSeen || s.emptyUntil > now) return
                if (!runCatching { online() }.getOrDefault(false)) return
                s.streak += 1
                if (s.streak < MIN_NO_AD_STREAK) return
                s.emptyUntil = now + TTL_MS
                s.streak
            }
        logLine("abi32_empty_placement mark placementId=$placementId streak=$streak ttlMs=$TTL_MS")
    }

    /** The aggregate for [placementId] succeeded; clears its empty state. */
    fun onAggregateSucceeded(placementId: String?) {
        if (placementId.isNullOrEmpty()) return
        synchronized(this) {
            state(placementId).apply {
                allowedSeen = true
                streak = 0
                emptyUntil = 0L
            }
        }
    }

    /** A source that is not excluded started for [placementId]; clears its empty state. */
    fun onSourceStart(
        placementId: String?,
        sourceId: Int,
    ) {
        if (placementId.isNullOrEmpty() || sourceId in excludedIds) return
        synchronized(this) {
            state(placementId).apply {
                if (!allowedSeen) {
                    logLine("abi32_empty_placement allowed placementId=$placementId firm=$sourceId")
                }
                allowedSeen = true
                streak = 0
                emptyUntil = 0L
            }
        }
    }

    private val excludedIds: Set<Int> =
        Abi32NetworkFilter.EXCLUDED_FIRM_IDS
            .mapNotNull { it.toIntOrNull() }
            .toSet()
}
