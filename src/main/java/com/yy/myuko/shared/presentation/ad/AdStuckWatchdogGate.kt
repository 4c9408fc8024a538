package com.yy.myuko.shared.presentation.ad

import com.yy.myuko.core.platform.logger
import com.yy.myuko.feature.ad.adapter.advertising.AdPagePresence
import com.yy.myuko.feature.ad.adapter.advertising.AdPagePresenceProbe

/**
 * A reward is pending for the watchdog when [rewardEarned] is set and [eligibleAtImpression] is not.
 */
fun isRewardPendingForWatchdog(
    rewardEarned: Boolean,
    eligibleAtImpression: Boolean,
): Boolean = rewardEarned && !eligibleAtImpression

private val stuckAdWatchdogLogger = logger("Advertising.StuckWatchdog")

/**
 * Resolves the absolute epoch-ms deadline for waiting for the ad to appear on screen.
 *
 * Uses an explicit positive deadline when present; otherwise falls back to [nowMs] + [waitMs].
 */
internal fun resolveAdOnScreenWaitDeadlineEpochMs(
    explicitDeadlineMs: Long,
    nowMs: Long,
    waitMs: Long,
): Long =
    if (explicitDeadlineMs > 0L) {
        // Zero or negative means no explicit deadline. For example, explicit 0, now 1000 and wait
        // 5000 give 6000.
        explicitDeadlineMs
    } else {
        nowMs + waitMs
    }

// region stuck-ad watchdog fire resolution

internal fun stuckAdWatchdogScene(
    kind: String,
    probe: AdCloseProbeResult,
    finished: Boolean? = null,
): String {
    // Example: kind "reward" and probe Present with finished true give "reward:present:finished".
    // With finished null the result is "reward:present".
    val probeName = probe.name.lowercase()
    val base = "$kind:$probeName"
    return when (finished) {
        null -> base
        true -> "$base:finished"
        false -> "$base:still_open"
    }
}

/**
 * Pure policy: nothing to do while a reward is pending or while the probe still finds the ad
 * present; otherwise the presentation is force-finished and the session freed.
 */
fun decideStuckAdWatchdogAction(
    kind: String,
    probe: AdCloseProbeResult,
    pending: Boolean = false,
): StuckAdWatchdogAction =
    when {
        // A pending reward is checked before the probe, so it blocks a force-finish even when the
        // ad is no longer present.
        pending -> StuckAdWatchdogAction.None
        // Every probe result other than Present leads to ForceFinishAndFree. This policy never
        // returns FreeSessionOnly.
        probe == AdCloseProbeResult.Present -> StuckAdWatchdogAction.None
        else -> StuckAdWatchdogAction.ForceFinishAndFree
    }

/**
 * True when the probe result leads to a watchdog force-finish (assuming no pending reward).
 */
fun reportsWatchdogForceClose(
    kind: String,
    probe: AdCloseProbeResult,
): Boolean =
    decideStuckAdWatchdogAction(kind, probe) == StuckAdWatchdogAction.ForceFinishAndFree

/**
 * Reports the watchdog force-close outcome through [guard] once it is known; when the guard
 * does not arm, the scene is emitted right away without an outcome.
 */
fun reportWatchdogForceCloseOutcome(
    kind: String,
    probe: AdCloseProbeResult,
    guard: StuckAdOverlayGuard,
    emit: (String) -> Unit,
) {
    // When arming returns false, the scene is emitted here with no outcome suffix. Otherwise the
    // guard's callback emits it with the armed result.
    if (!guard.armForceCloseOutcome { armed -> emit(stuckAdWatchdogScene(kind, probe, finished = armed)) }) {
        emit(stuckAdWatchdogScene(kind, probe, finished = null))
    }
}

// endregion

/**
 * Resolves a stuck-ad watchdog fire: probes the ad, decides the action, force-finishes when
 * needed and reports the outcome. Returns whether a close should be synthesized.
 */
fun resolveStuckAdWatchdogFire(
    kind: String,
    probeAdClosable: () -> AdCloseProbeResult,
    finishStuckAd: () -> Boolean,
    foregroundState: () -> AdForegroundState,
    onFired: (String, AdCloseProbeResult) -> Unit = { _, _ -> },
    rewardPending: () -> Boolean = { false },
    onSkippedForPendingReward: (String, AdCloseProbeResult) -> Unit = { _, _ -> },
    onResolved: (String, AdCloseProbeResult, StuckAdWatchdogAction, Boolean, Boolean?, Boolean) -> Unit =
        { k, p, a, pending, f, s ->
            stuckAdWatchdogLogger.i {
                stuckAdWatchdogResolvedLogLine(k, p, a, pending, f, s)
            }
        },
): Boolean {
    val probe = probeAdClosable()
    // onFired runs before the pending check, so every fire is reported, including ones skipped for
    // a pending reward.
    onFired(kind, probe)
    val pending = rewardPending()
    if (pending) onSkippedForPendingReward(kind, probe)
    val action = decideStuckAdWatchdogAction(kind, probe, pending)
    var synthesizeClose = false
    var finished: Boolean? = null
    when (action) {
        StuckAdWatchdogAction.ForceFinishAndFree -> {
            // foregroundState is queried only after a force-finish attempt.
            finished = finishStuckAd()
            synthesizeClose =
                shouldSynthesizeCloseAfterForceFinish(
                    finished = finished,
                    foreground = foregroundState(),
                )
        }
        // No finish is attempted here, so finished stays null in the resolved report.
        StuckAdWatchdogAction.FreeSessionOnly -> synthesizeClose = true
        StuckAdWatchdogAction.None -> Unit
    }
    // onResolved runs for every action, including None.
    onResolved(kind, probe, action, pending, finished, synthesizeClose)
    return synthesizeClose
}

/** A force-close must synthesize Closed when it finished the ad or the host is back on top. */
fun shouldSynthesizeCloseAfterForceFinish(
    finished: Boolean,
    foreground: AdForegroundState,
): Boolean = finished || foreground == AdForegroundState.HostOnTop

/**
 * A null finished is printed as "-".
 */
fun stuckAdWatchdogResolvedLogLine(
    kind: String,
    probe: AdCloseProbeResult,
    action: StuckAdWatchdogAction,
    pending: Boolean,
    finished: Boolean?,
    synthesizeClose: Boolean,
): String =
    "stuck-ad watchdog resolved (kind=$kind, probe=${probe.name.lowercase()}, " +
        "action=$action, pending=$pending, finished=${finished ?: "-"}, " +
        "synthClose=$synthesizeClose)"

/**
 * Picks the next force-close recheck step while the ad is still on top: finish the ad pages
 * first, then launch home, then stop.
 */
fun decideForceCloseRecheck(
    round: Int,
    foreground: AdForegroundState,
): ForceCloseRecheckStep =
    when {
        // Any state other than AdOnTop ends the recheck, whatever the round.
        foreground != AdForegroundState.AdOnTop -> ForceCloseRecheckStep.Done
        round == 0 -> ForceCloseRecheckStep.FinishAdPages
        // Rounds 2 and higher return Done, so at most two recheck steps are taken.
        round == 1 -> ForceCloseRecheckStep.LaunchHome
        else -> ForceCloseRecheckStep.Done
    }

fun forceCloseRecheckLogLine(
    round: Int,
    foreground: AdForegroundState,
    targetAlive: Boolean,
    step: ForceCloseRecheckStep,
    detail: String,
): String {
    // An empty detail omits the ", " separator.
    val extra = if (detail.isEmpty()) "" else ", $detail"
    return "stuck-ad force-close recheck (round=$round, foreground=$foreground, " +
        "targetAlive=$targetAlive, step=$step$extra)"
}

/**
 * The target must be gone and the ad must also not be on top.
 */
fun isForceCloseFinished(
    foreground: AdForegroundState,
    targetAlive: Boolean,
): Boolean = !targetAlive && foreground != AdForegroundState.AdOnTop

/**
 * [AdPagePresenceProbe] read from the host guard's foreground tracking: an ad page on top is
 * present, the host or background is absent; a guard that does not track says nothing.
 */
fun adPagePresenceProbeOf(guard: StuckAdOverlayGuard): AdPagePresenceProbe = object : AdPagePresenceProbe {
    override fun current(): AdPagePresence =
        if (!guard.tracksForeground()) {
            AdPagePresence.Indeterminate
        } else {
            when (guard.foregroundState()) {
                AdForegroundState.AdOnTop -> AdPagePresence.Present
                AdForegroundState.HostOnTop, AdForegroundState.Background -> AdPagePresence.Absent
                AdForegroundState.Unknown -> AdPagePresence.Indeterminate
            }
        }

    override fun sourceName(): String = "stuck_ad_overlay_guard"
}
