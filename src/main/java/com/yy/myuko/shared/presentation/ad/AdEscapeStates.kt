package com.yy.myuko.shared.presentation.ad

import com.yy.myuko.shared.domain.ad.SdkOutcome
import kotlin.time.TimeMark
import kotlin.time.TimeSource

/** Result of probing whether the ad page on top shows a usable close entry. */
enum class AdCloseProbeResult { Present, Absent, Unknown }

/** Close entry found on an ad page: none, one not yet usable, or a usable one. */
enum class CloseEntryState { None, Pending, Usable }

/** What the stuck-ad watchdog does when it fires. */
enum class StuckAdWatchdogAction { None, FreeSessionOnly, ForceFinishAndFree }

/** Which window is in front while an ad is shown. */
enum class AdForegroundState { AdOnTop, HostOnTop, Background, Unknown }

/** Kind of ad page the escape logic handles; [overlayWhenNoCloseEntry] kinds get the app close overlay. */
enum class AdEscapePageKind(val overlayWhenNoCloseEntry: Boolean) {
    Splash(true),
    Interstitial(true),
    Reward(false),
}

/** Steps of the force-close recheck rounds. */
enum class ForceCloseRecheckStep { FinishAdPages, LaunchHome, Done }

/** Why an interstitial was closed; [logName] is written to the logs. */
enum class InterstitialCloseReason(val logName: String) {
    AppCloseButton("app_close_button"),
}

/** Why an ad task failed. */
enum class AdTaskFailureKind { Busy, DailyLimit, NotWatched, ServerRejected, Other }

/** One ad event reduced by [reduceAdEvent]: ignored, marks the reward, or settles the render. */
sealed interface RenderStep {
    data object Ignore : RenderStep
    data object MarkRewarded : RenderStep
    data class Settle(val outcome: SdkOutcome) : RenderStep
}

/** Persistent store of the task-reward denial record. */
interface TaskRewardDenyStore {
    fun read(): String?
    fun write(key: String?)
}

/**
 * Remembers the last page-ad load failure for the gate; [process] lives as long as the process.
 * [isActive] is true while a failure recorded less than `memoryMs` ago is remembered.
 */
class PageAdGateFailureMemory(private val timeSource: TimeSource = TimeSource.Monotonic) {
    private var failedAt: TimeMark? = null

    fun isActive(memoryMs: Long): Boolean {
        val at = failedAt ?: return false
        return memoryMs > 0L && at.elapsedNow().inWholeMilliseconds < memoryMs
    }

    fun recordFailure() {
        failedAt = timeSource.markNow()
    }

    fun clear() {
        failedAt = null
    }

    companion object {
        val process = PageAdGateFailureMemory()
    }
}

/** Shared record of one reward-ad watch: what the escape logic may learn about the playback. */
class RewardWatchHandle {
    @Volatile var videoEnded: Boolean = false
    @Volatile var rewardEarned: Boolean = false
    /** Ad network that served the watch, once an event names it. */
    @Volatile var networkName: String? = null
}

/**
 * Host-side guard against ad pages that stay stuck over the app: tracks which window is on top,
 * probes the ad page's close entry, and force-finishes stuck pages. [noop] tracks nothing.
 */
interface StuckAdOverlayGuard {
    fun tracksForeground(): Boolean
    fun foregroundState(): AdForegroundState
    fun probeClosable(): AdCloseProbeResult
    fun blankAdPageOnTop(): Boolean
    fun finishStuckFullscreenAd(): Boolean
    fun finishBlankAdPage(): Boolean
    /** Arms [onOutcome] for the next force-close result; false when nothing is armed. */
    fun armForceCloseOutcome(onOutcome: (Boolean) -> Unit): Boolean
    fun publishInterstitialSession(correlationId: String)
    fun clearInterstitialSession(correlationId: String)
    fun publishSplashSession(correlationId: String)
    fun clearSplashSession(correlationId: String)
    fun publishRewardWatch(watch: RewardWatchHandle)
    fun clearRewardWatch(watch: RewardWatchHandle)

    // Signals from the render host about what the ad page is doing; a guard that does not track
    // them ignores them.
    fun onInfoClick() {}
    fun onInfoClosed() {}
    fun onAdClick() {}
    fun onAdClickReturned() {}
    fun setPageBlocked(blocked: Boolean) {}
    fun setVideoPlaying(playing: Boolean) {}
    fun onHardwareBackDown() {}
    fun onHardwareBackFired() {}
    fun markAdVisible() {}
    fun markAdHidden() {}
    fun releaseForPlayStartedStall() {}
    fun releaseForReadyBeforePlayWatchdog() {}
    fun releaseForVisibleAdOom() {}
    fun releaseForProviderAdOom() {}

    companion object {
        val noop: StuckAdOverlayGuard = object : StuckAdOverlayGuard {
            override fun tracksForeground(): Boolean = false
            override fun foregroundState(): AdForegroundState = AdForegroundState.Unknown
            override fun probeClosable(): AdCloseProbeResult = AdCloseProbeResult.Unknown
            override fun blankAdPageOnTop(): Boolean = false
            override fun finishStuckFullscreenAd(): Boolean = false
            override fun finishBlankAdPage(): Boolean = false
            override fun armForceCloseOutcome(onOutcome: (Boolean) -> Unit): Boolean = false
            override fun publishInterstitialSession(correlationId: String) {}
            override fun clearInterstitialSession(correlationId: String) {}
            override fun publishSplashSession(correlationId: String) {}
            override fun clearSplashSession(correlationId: String) {}
            override fun publishRewardWatch(watch: RewardWatchHandle) {}
            override fun clearRewardWatch(watch: RewardWatchHandle) {}
        }
    }
}

/**
 * Early release of an ad load that has not started showing by [afterMs]: [awaitLoadStarted]
 * returns once the load reports alive, [requestAbandon] asks the render host to give the load up,
 * and [awaitAbandonAck] returns once the host has answered.
 */
class AdEarlyRelease(
    val afterMs: Long,
    val awaitLoadStarted: suspend () -> Any?,
    val requestAbandon: () -> Unit,
    val awaitAbandonAck: suspend () -> Any?,
)
