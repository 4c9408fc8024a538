package com.yy.myuko.shared.domain.ad

import co.touchlab.kermit.Logger
import com.yy.myuko.core.platform.logger
import com.yy.myuko.shared.domain.ad.AdSlot.PlayerPreRoll
import com.yy.myuko.shared.domain.ad.AdSlot.PlayerSwitchEpisode
import com.yy.myuko.shared.domain.ad.usecase.AdPreloadCoordinator
import java.util.concurrent.CancellationException
import kotlin.math.min
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** 换集广告预备池日志。 */
internal val switchAdPoolLog: Logger = logger("AdPool")

/** "…f3a9"：只取 placementId 末 4 位，供日志使用。 */
public fun placementIdTail(placementId: String): String = "…" + placementId.takeLast(4)

/**
 * Background top-up for the switch-episode ad pool. Each evaluate picks the slot's placement id for the
 * current orientation, decides whether the pooled ad is still fresh, and otherwise drops and/or refreshes it,
 * reporting when the next evaluate should run.
 *
 * When the slot is off, VIP-skipped, or the pool is not usable, [evaluate] only returns a skip and nothing is loaded.
 */
class SwitchAdPoolTopUp(
    private val coordinator: AdPreloadCoordinator,
    private val localThrottle: AdLocalThrottle,
    private val config: SwitchAdPoolConfigRepository,
    private val nowMs: () -> Long = { PlatformEpochMs.nowMs() },
    private val debugFlags: () -> SwitchAdPoolDebugFlags = { SwitchAdPoolDebug.current() },
    private val sdkThrottleBackoffMs: () -> Long = { AdSdkThrottleBackoff.currentMs },
    private val switchNoFillBackoffMs: () -> Long = { SwitchAdNoFillBackoff.currentMs },
    private val log: (String) -> Unit = { line -> switchAdPoolLog.i(line) },
    private val appVisible: StateFlow<Boolean>? = null,
) {

    /** Time of the last config refresh started by [runForEpisode]; null until the first one. */
    private var configRefreshedAtMs: Long? = null

    /** Last "pid|reason" skip key, so repeated identical skips are logged only once. */
    private var lastSkipLogged: String? = null

    /** Serializes [evaluate] calls. */
    private val lock = Mutex()

    /**
     * Suspends while the app is not visible. Logs the pause once; after visibility returns it waits 1s and
     * re-checks, resuming only if the app is still visible.
     */
    private suspend fun awaitVisible() {
        val flag = appVisible ?: return
        if (flag.value) return
        log("AdPool pause reason=app_not_visible")
        while (true) {
            // Suspends until the flag turns true. The 1s wait and re-check keep a brief flicker to
            // visible from resuming.
            flag.first { it }
            delay(1_000L)
            if (flag.value) {
                log("AdPool resume reason=foreground")
                return
            }
        }
    }

    /**
     * Local throttle reason currently blocking the switch-episode scene (any reason), else an SDK throttle
     * on the pre-roll scene; null when not blocked.
     */
    private fun localThrottleBlockedReason(nowMs: Long): AdLocalThrottleReason? {
        fun backoff(r: AdLocalThrottleReason): Long = when (r) {
            AdLocalThrottleReason.SdkThrottle -> sdkThrottleBackoffMs()
            AdLocalThrottleReason.NoFill -> switchNoFillBackoffMs()
            AdLocalThrottleReason.Cooldown -> 0L
        }
        // The pre-roll scene blocks this pool only for SDK throttling.
        return localThrottle.blockedReasonAmong(
            PlayerSwitchEpisode.code, nowMs, AdLocalThrottleReason.entries, ::backoff,
        ) ?: localThrottle.blockedReasonAmong(
            PlayerPreRoll.code, nowMs, listOf(AdLocalThrottleReason.SdkThrottle), ::backoff,
        )
    }

    /**
     * Returns (traceReason, waitMs) when a refresh should be deferred, or null when it may go ahead.
     * Order: local throttle -> unknown remaining -> remaining above maxAge minus margin -> minimum load interval.
     */
    private fun pullBlock(
        placementId: String,
        nowMs: Long,
        remainingMs: Long?,
        maxAgeMs: Long,
    ): Pair<String, Long>? {
        // A throttled slot is retried after a fixed 10s, whatever backoff is left.
        localThrottleBlockedReason(nowMs)?.let { return it.traceReason to 10_000L }
        if (remainingMs == null) {
            return "remaining_unknown" to 5_000L
        }
        val margin = marginFor(maxAgeMs)
        // Defer until remainingMs falls to maxAgeMs minus margin. Example: maxAgeMs=600000 gives
        // margin 120000, so remainingMs=500000 waits 20000 ms.
        if (remainingMs > maxAgeMs - margin) return "defer_remaining" to (remainingMs - (maxAgeMs - margin))
        val last = coordinator.lastLoadStartedAtMs(placementId)
        // A negative gap from a clock that moved back falls outside 0 until 60s and does not
        // block. Example: a load started 20s ago waits 40000 ms.
        if (last != null && (nowMs - last in 0 until 60_000L)) {
            return "min_interval" to (60_000L - (nowMs - last))
        }
        return null
    }

    /**
     * Builds a skip result (nextCheckInMs clamped to at least 0). A changed "pid|reason" is logged once;
     * "fresh" and "loading" are not logged.
     */
    private fun skip(pid: String?, reason: String, nextCheckInMs: Long, dropReason: String? = null): SwitchAdPoolEvaluation {
        val key = "$pid|$reason"
        if (key != lastSkipLogged && reason != "fresh" && reason != "loading") {
            log("AdPool skip pid=${pid?.let(::placementIdTail)} reason=$reason nextMs=$nextCheckInMs")
        }
        // The key is stored even for unlogged fresh and loading results, so an earlier reason that
        // comes back is logged again.
        lastSkipLogged = key
        return SwitchAdPoolEvaluation(pid, dropReason, null, reason, nextCheckInMs.coerceAtLeast(0))
    }

    /**
     * Runs one evaluation under [lock]. [gated] lets the debug force flag drop the current entry.
     */
    suspend fun evaluate(
        orientation: AdOrientation,
        remainingMs: Long?,
        gated: Boolean,
    ): SwitchAdPoolEvaluation = lock.withLock {
        val now = nowMs()
        // A failing debug flag read falls back to no flags.
        val flags = runCatching { debugFlags() }.getOrDefault(SwitchAdPoolDebugFlags.None)
        val settings = config.current()
        if (flags.off) return skip(null, "debug_off", 30_000L)
        if (!settings.enabled) return skip(null, "config_off", 30_000L)
        val maxAgeMs = flags.maxAgeOverrideMs ?: settings.maxAgeMs

        val slot = coordinator.poolView(PlayerSwitchEpisode)
            ?: return skip(null, "no_slot_config", 30_000L)
        val placementId = placementIdFor(slot.config, orientation)
        if (placementId.isEmpty()) return skip(null, "no_placement", 30_000L)
        if (!slot.config.shouldShow) return skip(placementId, "slot_off", 30_000L)
        if (slot.vipSkipped) return skip(placementId, "vip_ad_free_memo", 30_000L)
        if (!slot.poolUsable) return skip(placementId, "pool_not_ready", 30_000L)
        if (placementId !in slot.pooledIds) return skip(placementId, "not_pooled", 30_000L)

        // Force drops only on the gated first evaluate of an episode, so a forced ad is not
        // dropped again every cycle.
        val forceDrop = flags.force && gated
        val loadedAt = coordinator.loadedAtMs(placementId)
        var age = 0L
        val drop: String?
        if (loadedAt != null) {
            // A load time later than now counts as age 0.
            age = (now - loadedAt).coerceAtLeast(0)
            val ready = coordinator.isReady(placementId)
            drop = when {
                forceDrop -> "force"
                age >= maxAgeMs -> "max_age"
                !ready && age >= 15_000L -> "not_ready"
                else -> null
            }
            if (drop == null) {
                // Still alive: next check lands on expiry when ready, or on the 15s not-ready grace deadline.
                return skip(placementId, if (ready) "fresh" else "loading", if (ready) maxAgeMs - age else min(15_000L, maxAgeMs) - age)
            }
            log("AdPool drop pid=${placementIdTail(placementId)} age=$age reason=$drop")
        } else {
            drop = null
        }
        val refreshReason = when {
            drop == null -> "missing"
            drop == "force" -> "force"
            else -> "expired"
        }

        // The debug force flag bypasses every pull block on each evaluate, not only gated ones.
        val block = if (flags.force) null else pullBlock(placementId, now, remainingMs, maxAgeMs)
        if (block != null) {
            // The expired or forced entry is dropped even though the refresh is deferred, and the
            // drop reason is reported with the skip.
            if (drop != null) coordinator.drop(listOf(placementId))
            return skip(placementId, block.first, block.second, drop)
        }

        val nowPooled = coordinator.refresh(listOf(placementId))
        if (placementId in nowPooled) {
            // A refresh started; reset so the next skip is logged again.
            lastSkipLogged = null
            val dropTag = if (drop != null) " droppedAge=$age" else ""
            log("AdPool refresh pid=${placementIdTail(placementId)} orient=${logName(orientation)} reason=$refreshReason$dropTag")
            // The 15s recheck matches the not-ready grace period of a new load.
            SwitchAdPoolEvaluation(placementId, drop, refreshReason, null, 15_000L)
        } else {
            // The refresh did not keep the id in the pool, so the dropped entry is still removed.
            if (drop != null) coordinator.drop(listOf(placementId))
            skip(placementId, "not_pooled", 30_000L, drop)
        }
    }

    /** Refreshes the pool config; failures are logged and swallowed, cancellation is rethrown. */
    suspend fun refreshConfig() {
        try {
            config.refresh()
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            log("AdPool config refresh failed: ${t::class.simpleName}")
        }
    }

    /**
     * Runner for one episode. Refreshes config in the background at most once per 10 minutes, then loops
     * awaitVisible -> evaluate -> delay(nextCheckInMs) until cancelled.
     *
     * [remainingMs] may return null or throw; both are treated as unknown.
     */
    suspend fun runForEpisode(
        orientation: AdOrientation,
        remainingMs: () -> Long?,
    ) = coroutineScope {
        val now = nowMs()
        val refreshedAt = configRefreshedAtMs
        // The stamp is set before the refresh runs, so a failed refresh still waits 10 minutes. A
        // negative gap from a clock moving back also triggers a refresh.
        if (refreshedAt == null || now - refreshedAt !in 0 until 600_000L) {
            configRefreshedAtMs = now
            // This child runs inside the runner's scope, so cancelling the runner also cancels the
            // refresh.
            launch { refreshConfig() }
        }
        // Only the first evaluate of the episode is gated.
        var gated = true
        while (true) {
            awaitVisible()
            val rem = runCatching { remainingMs() }.getOrNull()
            val next = try {
                evaluate(orientation, rem, gated).nextCheckInMs
            } catch (e: CancellationException) {
                throw e
            } catch (t: Throwable) {
                log("AdPool evaluate failed: ${t::class.simpleName}")
                30_000L
            }
            // Clamp delay to [1s, 5min].
            delay(next.coerceIn(1_000L, 300_000L))
            gated = false
        }
    }

    companion object {
        private fun logName(orientation: AdOrientation): String = when (orientation) {
            AdOrientation.Portrait -> "portrait"
            AdOrientation.Landscape -> "landscape"
        }

        /** Safety margin before max age: a quarter of [maxAgeMs], capped at 2 minutes. */
        fun marginFor(maxAgeMs: Long): Long = min(120_000L, maxAgeMs / 4)

        /** Placement from config + orientation: `placementIdPortrait` empty falls back to `placementId`; landscape always `placementId`. */
        fun placementIdFor(config: AdSlotConfig, orientation: AdOrientation): String = when (orientation) {
            // An empty portrait id falls back to placementId. If both are empty, evaluate skips
            // with no_placement.
            AdOrientation.Portrait -> config.placementIdPortrait.ifEmpty { config.placementId }
            AdOrientation.Landscape -> config.placementId
        }
    }

}
