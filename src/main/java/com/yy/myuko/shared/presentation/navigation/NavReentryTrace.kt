package com.yy.myuko.shared.presentation.navigation

import com.yy.myuko.core.platform.logger
import kotlinx.atomicfu.atomic
import kotlinx.atomicfu.updateAndGet
import kotlin.time.TimeSource

/**
 * Navigation re-entry timeline: every push is numbered and tagged with its
 * [kind][trigger], and each timeline point is logged with the time since the
 * latest push. Before the first push the trigger kind is `launch`.
 */
class NavReentryTrace internal constructor(
    private val elapsedMillis: () -> Long,
    private val emit: (String) -> Unit,
) {
    /**
     * seq, kind and time change together as one object, so mark never pairs one push's seq with
     * another push's time.
     */
    private val lastTrigger = atomic(Trigger(seq = 0, kind = "launch", atMillis = 0L))

    /** `launch` before the first push in the process; else the latest push's `kind`. */
    val lastTriggerKind: String
        get() = lastTrigger.value.kind

    fun nowMillis(): Long = elapsedMillis()

    /** Records one push on the timeline, going from [from] to [to]. */
    fun trigger(kind: String, from: String, to: String) {
        val now = elapsedMillis()
        // Concurrent pushes each get a distinct seq. The time is read before the update, so seq
        // order may differ from time order.
        val seq = lastTrigger.updateAndGet { Trigger(it.seq + 1, kind, now) }.seq
        emit("nav_trigger seq=$seq kind=$kind from=$from to=$to")
    }

    /** One timeline point; [detail], when given, is appended after a space. */
    fun mark(point: String, detail: String? = null) {
        val trigger = lastTrigger.value
        // Before any push, atMillis is 0, so this is the time since the clock origin.
        val sinceTrigger = elapsedMillis() - trigger.atMillis
        emit("$point seq=${trigger.seq} kind=${trigger.kind} sinceTriggerMs=$sinceTrigger${detail?.let { " $it" }.orEmpty()}")
    }

    class Trigger(val seq: Int, val kind: String, val atMillis: Long)

    companion object {
        /** Reduces a route to its bare name: before the first '/' and '?', after the last '.'. */
        fun routeLabel(route: String?): String {
            if (route.isNullOrBlank()) return "none"
            // Example: "a.b.Home/42?x=1" gives "Home".
            return route.substringBefore('/').substringBefore('?').substringAfterLast('.')
        }

        /** A trace that records nothing. */
        val Disabled: NavReentryTrace by lazy { NavReentryTrace(elapsedMillis = { 0L }, emit = {}) }

        /** Shared instance, timed from its first use, logging at info level. */
        val process: NavReentryTrace by lazy {
            val origin = TimeSource.Monotonic.markNow()
            val logger = logger("HomeFirstScreenTrace")
            NavReentryTrace(
                elapsedMillis = { origin.elapsedNow().inWholeMilliseconds },
                emit = { line -> logger.i { line } },
            )
        }
    }
}
