package com.yy.myuko.api.heartbeat

import com.yy.myuko.api.secure.bootstrap.BootstrapManager
import com.yy.myuko.core.platform.logger
import kotlin.time.TimeSource
import kotlinx.atomicfu.atomic
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first

/**
 * Heartbeat loop gated on [foreground].
 *
 * Runs inside its own [CoroutineScope]; a failed heartbeat is only logged and
 * never propagates out of the loop. [start] is idempotent.
 *
 * While [foreground] is `false` the loop throttles instead of stopping: with a
 * non-null [backgroundIntervalMs] it sends a heartbeat at that interval plus
 * jitter, with null it pauses until the app is back in the foreground.
 * Returning to the foreground immediately sends a heartbeat.
 *
 * FOREGROUND tick:
 * 1. Sleep the next interval: [HeartbeatBackoff.nextIntervalMs] from the
 *    current consecutive-failure count, with [jitter] applied.
 *    While sleeping, a foreground→background transition immediately cancels
 *    the wait, logs `hb_skip trigger=fg_tick skipped=went_background`, and
 *    evaluates the background branch instead of waiting for this tick.
 * 2. Optional [skipGate]: when it says so, skip this send and tick again.
 * 3. POST via [prober] (falling back to [client] when it yields no response)
 *    or via [client]. On success: hand both versions to
 *    [BootstrapManager.reBootstrapIfStale], mark the result for [skipGate] if
 *    present and reset the failure count to 0.
 * 4. On [HeartbeatHttpStatusException] or any other throwable: mark the
 *    failure for [skipGate], increment the failure count and LOG — then loop,
 *    the next sleep backs off.
 */
internal class HeartbeatScheduler(
    private val client: HeartbeatClient,
    private val bootstrapManager: BootstrapManager,
    private val intervalMs: Long,
    /** Scope the tick loop runs in. */
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
    private val firstTickImmediate: Boolean = false,
    /** When non-null, each tick runs via [HeartbeatProber]; a null result falls back to [client]. */
    private val prober: HeartbeatProber? = null,
    /** Foreground/background signal; a true→false transition cancels an in-progress foreground wait. */
    private val foreground: StateFlow<Boolean> = MutableStateFlow(true),
    /**
     * Background heartbeat interval in ms (null = pause until foreground,
     * no POST). Evaluated on entry to each background interval wait.
     */
    private val backgroundIntervalMs: () -> Long? = { null },
    private val skipGate: HeartbeatSkipGate? = null,
    private val jitter: (Long) -> Long = { HeartbeatJitter.jittered(it) },
) {
    private val started = atomic(false)
    private val tickJob = atomic<Job?>(null)

    private val log = logger("HeartbeatScheduler")

    /** Launch the periodic tick loop. Idempotent — a second call is a no-op. */
    fun start() {
        // The CAS lets only one caller launch the loop, even with concurrent start calls. started
        // is never reset, so later calls never relaunch.
        if (!started.compareAndSet(false, true)) return
        tickJob.value = scope.launch {
            var failStreak = 0
            // true until the first send; with firstTickImmediate the first
            // foreground tick sends without waiting.
            var firstTick = true
            // Per-loop last-send timestamp for the hb_send sinceLastMs field.
            var lastTick: TimeSource.Monotonic.ValueTimeMark? = null
            while (isActive) {
                var trigger = "fg_tick"
                // Gate on the foreground flag. Background → throttle
                // (periodic heartbeat or pause); foreground → normal path.
                if (!foreground.value) {
                    // Read again on every background pass, so a changed interval takes effect at
                    // the next wait.
                    val bg = backgroundIntervalMs()
                    log.i { "hb_bg_wait intervalMs=${bg ?: "off"}" }
                    if (bg == null) {
                        log.d { "退后台，心跳暂停" }
                        // Suspends until the flag reads true. If it is already true this returns
                        // at once, so a quick background-to-foreground flip still goes to the
                        // resume send.
                        foreground.first { it }
                        log.d { "回前台，立即补发心跳" }
                        trigger = "resume"
                    } else {
                        // first { it } yields true, which is non-null, so a non-null result means
                        // foreground returned before the timeout. A non-positive jitter(bg) times
                        // out immediately and falls through to bg_tick.
                        if (withTimeoutOrNull(jitter(bg)) { foreground.first { it } } != null) {
                            log.d { "回前台，立即补发心跳" } // returned before the interval elapsed
                            trigger = "resume"
                        } else {
                            trigger = "bg_tick" // the throttled background request falls through to POST
                        }
                    }
                } else {
                    // The fast path applies only if no send has happened yet. A resume or bg_tick
                    // send clears firstTick too.
                    if (firstTick && firstTickImmediate) {
                        firstTick = false // fast-path first tick — send immediately, no baseline sleep.
                        trigger = "first"
                    } else {
                        val intervalWaitStart = TimeSource.Monotonic.markNow()
                        val baseMs = HeartbeatBackoff.nextIntervalMs(intervalMs, failStreak)
                        val waitMs = jitter(baseMs)
                        val wentBackgroundInWindow =
                            withTimeoutOrNull(waitMs) { foreground.first { !it } } != null
                        if (wentBackgroundInWindow) {
                            log.i {
                                "hb_skip trigger=fg_tick skipped=went_background " +
                                    "waitedMs=${intervalWaitStart.elapsedNow().inWholeMilliseconds} " +
                                    "intervalMs=$intervalMs waitMs=$waitMs failStreak=$failStreak"
                            }
                            // Restarts the loop without sending. The next pass re-reads
                            // foreground.value. failStreak and lastTick stay unchanged.
                            continue
                        }

                        val gate = skipGate
                        if (gate != null && gate.shouldSkip(intervalMs) { isRecentSuccess() }) {
                            log.i {
                                "hb_skip trigger=fg_tick skipped=recent_success " +
                                    "consecutive=${gate.consecutiveSkips} intervalMs=$intervalMs"
                            }
                            // A skipped tick also leaves failStreak and lastTick alone, so the
                            // next pass sleeps a full interval again.
                            continue
                        }
                        trigger = "fg_tick"
                    }
                }
                // lastTick moves only on an actual send. sinceLastMs therefore spans any skipped
                // or backgrounded ticks in between.
                val now = TimeSource.Monotonic.markNow()
                // -1 marks the first send of this loop.
                val sinceLastMs = lastTick?.elapsedNow()?.inWholeMilliseconds ?: -1L
                lastTick = now
                val mode = if (prober != null) "probe" else "plain"
                firstTick = false

                runCatching {
                    // Goes to client when there is no prober, or when prober.tick() returns null.
                    val response = prober?.tick() ?: client.post()
                    // This runs inside runCatching, so a throw here counts as a failed heartbeat
                    // even after a good response.
                    val triggered = bootstrapManager.reBootstrapIfStale(
                        serverKeyVersion = response.encryptKeyVersion,
                        serverConfigVersion = response.configVersion,
                    )
                    log.i {
                        "hb_send trigger=$trigger sinceLastMs=$sinceLastMs mode=$mode " +
                            "result=ok srvKeyVer=${response.encryptKeyVersion} " +
                            "srvConfigVer=${response.configVersion} triggered=$triggered"
                    }
                    skipGate?.markHeartbeatResult(success = true)
                    // This resets only after the send, the re-bootstrap check and the gate mark
                    // have all completed.
                    failStreak = 0 // only a successful heartbeat ends the fail streak
                }.onFailure { cause ->
                    skipGate?.markHeartbeatResult(success = false)
                    failStreak = HeartbeatBackoff.nextFailureCount(failStreak)
                    if (cause is HeartbeatHttpStatusException) {
                        // Non-2xx status — log and loop; the next sleep backs off.
                        log.w {
                            "hb_send trigger=$trigger sinceLastMs=$sinceLastMs mode=$mode " +
                                "result=fail status=${cause.status} cause=${cause.failCause} " +
                                "failStreak=$failStreak，下个 tick 重试"
                        }
                    } else {
                        // Any other failure — never crash the loop.
                        log.w(cause) {
                            "hb_send trigger=$trigger sinceLastMs=$sinceLastMs mode=$mode " +
                                "result=fail failStreak=$failStreak，下个 tick 重试"
                        }
                    }
                }
            }
        }
    }
}
