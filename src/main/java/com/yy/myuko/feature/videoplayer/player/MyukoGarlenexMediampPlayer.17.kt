package com.yy.myuko.feature.videoplayer.player

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Looper
import android.os.SystemClock

import androidx.annotation.OptIn
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DataSource
import co.touchlab.kermit.Logger

import com.yy.myuko.core.platform.CrashBreadcrumbs
import com.yy.myuko.feature.videoplayer.data.SplitPathFrameStats
import com.yy.myuko.feature.videoplayer.ui.LastRenderedFrameCache
import com.garlenex.player.PlaybackRequestId
import com.garlenex.player.GarlenexPlayer
import com.garlenex.player.engine.EngineType
import java.util.HashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.atomicfu.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

import org.tallator.mediamp.AbstractMediampPlayer
import org.tallator.mediamp.PlaybackState
import org.tallator.mediamp.source.MediaData

@OptIn(UnstableApi::class)
class MyukoGarlenexMediampPlayer(
    private val context: Context,
    private val networkDefinitelyOffline: () -> Boolean,
) : AbstractMediampPlayer<MyukoGarlenexMediampPlayer.GarlenexData>(),
    PlayerAudioTrackAware,
    PlayerErrorKindAware,
    PlayerErrorDetailsAware,
    PlayerStaleRequestErrorAware,
    PlayerLoadFailureAware,
    PlaybackSourceRewriter,
    PlayerCredentialRefreshAware,
    PlayerSeamlessQualitySwitchAware,
    SingleStartupRoundAware,
    SlowBlockRepeatAware,
    TailPrefetchPhaseAware,
    SeekConfirmationPlayer,
    SoftwareDecodeFallbackPlayer,
    StartupSpeedHoldPlayer,
    SoftwareDecodeSwitchAware,
    SegmentStallAware {
    companion object {
        private val log = Logger.withTag("GarlenexPlayer")
    }

    /**
     * Visibility flags of one mounted surface; any mount with activePage set counts as on the
     * active page at play start.
     */
    class SurfaceMount(
        val activePage: Boolean,
        val appForeground: Boolean,
        val resumed: Boolean,
    )

    /**
     * Mediamp data that also carries the suspend action that starts playback.
     */
    class GarlenexData(
        mediaData: MediaData,
        releaseResource: () -> Unit,
        val play: suspend () -> Unit,
    ) : AbstractMediampPlayer.Data(mediaData, releaseResource)

    private var activeStallCapMs: Long? = null
    /** Startup speed hold, driven by the monotonic elapsed-realtime clock. */
    private val startupSpeedHold: StartupSpeedHold = StartupSpeedHold { SystemClock.elapsedRealtime() }
    private var adaptiveTickJob: Job? = null
    private var speedHoldSim: String? = null
    /**
     * Cleared at every new play so frame stats never mix two plays.
     */
    @Volatile private var lastDroppedFrames: Pair<Long, Long>? = null
    @Volatile private var lastSplitPathFrameStats: SplitPathFrameStats? = null
    /** Whether the render mode prompt was already shown in this play. */
    @Volatile private var renderModePromptShownThisPlay = false
    /** GL stalls tracked per play. */
    private val glStallTracker: GlStallTracker
    /** Frame counts of the current play. */
    private val playFrameCounts = FrameCountWindow()
    /** Legacy frame count window, restarted per play. */
    private val legacyFrameCounts = FrameCountWindow()
    /** RenderModeStore switch count when this play started. */
    @Volatile private var renderModeSwitchesAtStart = 0L
    /** Direct-out fallbacks in this play. */
    @Volatile private var directOutFallbackCount = 0

    private var attemptFirstEngine: EngineType? = null
    private var attemptInitFailedTo: EngineType? = null
    /**
     * Reset to false whenever a new play installs its gateway.
     */
    private var deadGatewayHeld = false
    @Volatile private var earlyResumeSeekAccurate = false
    @Volatile private var earlyResumeSeekAllowed: ((Long) -> Boolean)? = null
    private var fallbackReportJob: Job? = null
    private var firstFrameStallJob: Job? = null
    @Volatile private var hostBackground = false
    /**
     * Source URI of the latest play request, set before the engine is chosen.
     */
    private var lastStartedSourceUri: String? = null
    @Volatile private var pendingEarlySeekAccurate = false
    @Volatile private var pendingEarlySeekAllowed: ((Long) -> Boolean)? = null
    @Volatile private var pendingHintDurationMs = 0L
    @Volatile private var pendingStartupResumeHint: Pair<String, Long>? = null
    private var playbackGateway: GarlenexPlaybackGateway? = null
    private var preparedSwitchGateway: PreparedSwitchGateway? = null
    private var requestQualityLabel: String? = null
    @Volatile private var requestStartPositionMs = 0L
    private var sessionGatewayFactory: DataSource.Factory? = null
    private var sessionLateKeySource: GarlenexPlaybackGateway.LateKeySource? = null
    private var sessionPrefetchFactory: DataSource.Factory? = null
    private var sessionRootGateway: GarlenexPlaybackGateway? = null
    private var sessionTailMoovHook: GarlenexPlaybackGateway.TailMoovHook? = null
    private var startupCutRestart: StartupCutRestart? = null
    @Volatile private var startupResumeHintMs = 0L
    /**
     * -1 means no pending seek target; reset to -1 on every new play.
     */
    @Volatile private var pendingSeekTargetMs = -1L
    @Volatile private var seekGenerationAtPlay = 0L
    /**
     * Emptied on every new play.
     */
    private val retiredSwitchGateways: MutableList<GarlenexPlaybackGateway>
    /**
     * -1 means no seamless switch target; reset to -1 on every new play.
     */
    @Volatile private var seamlessSwitchTargetMs = -1L
    private var sessionCancelUpstream: ((Thread) -> Unit)? = null
    private val fallbackGuard: EngineFallbackGuard
    private val fallbackPinTracker: EngineFallbackPinTracker<EngineType>
    private val kernelHasVideo: KernelHasVideo
    private val firstFrameRenderedState: MutableStateFlow<Boolean>
    private val requestRenderedState: MutableStateFlow<Boolean>
    private val firstFramePresentGate: FirstFramePresentGate
    private val pausedByBufferingState: MutableStateFlow<Boolean>
    private val noisyPauser: AudioBecomingNoisyPauser
    private val firstFrameStallWatch: FirstFrameStallWatch
    private val firstFrameNetSlowWatch: FirstFrameNetSlowWatch
    private val fallbackReportTracker: EngineFallbackReportTracker
    private val surfaceMounts: HashMap<Any, SurfaceMount>
    private val seekRequestGeneration: AtomicLong
    private val directOutHandover: DirectOutHandoverGuard
    private val garlenexPlayer: GarlenexPlayer
    private val playbackSpeed: GarlenexPlaybackSpeed
    @Volatile private var tailPrefetchPhase: TailPrefetchPhase
    private val kernelSoftwareDecodeSwitchedThisOpen: AtomicBoolean

    /**
     * Resets all per-play state, submits the request to the engine, then swaps in this play's
     * gateways and closes the previous session's ones. Returns the engine's request id.
     */
    private fun startPreparedPlayback(option: SessionPlayOption): PlaybackRequestId {
        // A new play cancels any pending error hold.
        cancelErrorHold()
        fallbackGuard.reset()
        // Only a new playback request resets the requested quality label.
        requestQualityLabel = null
        // Reset the engine fallback pin for this source before starting.
        fallbackPinTracker.reset(engineFallbackSourceKey(option.sourceUri))
        // Engine selection is per play: the UHD engine wins, else the session fallback engine.
        lastStartedSourceUri = option.sourceUri
        // Must run before applySingleStartupRound, so a round belongs to at most one source at a
        // time.
        releaseSingleStartupRound() // release the previous source's startup round first
        activeStallCapMs = null
        // The session fallback engine is applied only when no UHD engine was applied for this
        // source.
        if (!applyUhdEngine(option.sourceUri)) applySessionFallbackEngine()
        applySingleStartupRound(option.sourceUri)
        attemptFirstEngine = null
        attemptInitFailedTo = null
        // Per-play kernel video state.
        kernelHasVideo.clear()
        pendingSeekTargetMs = -1L
        firstFrameRenderedState.value = false
        requestRenderedState.value = false
        firstFramePresentGate.reset()
        firstFrameStallWatch.onNewRequest()
        firstFrameNetSlowWatch.onNewRequest()
        syncFirstFrameStallTimer()
        armDebugPreFirstFrameError()
        armDebugKernelRetryInject()
        // Fresh fallback report tracking per play.
        fallbackReportTracker.onRequestStarted()
        syncFallbackReportTimer()
        // Per-play frame counters.
        playFrameCounts.restart()
        legacyFrameCounts.restart()
        lastDroppedFrames = null
        lastSplitPathFrameStats = null
        adaptiveController.onNewMedia()
        // Automatic render mode is per play.
        RenderModeStore.clearAuto()
        renderModeSwitchesAtStart = RenderModeStore.state.value?.switches ?: 0L
        directOutFallbackCount = 0 // Per-play direct-out fallback count.
        directFallbackOnce.reset()
        directOutHealth.onNewPlay() // Direct-out health does not carry into a new play.
        // Direct-out handover for a new play, given whether any mounted surface is on the active page.
        if (directOutHandover.onNewPlay(surfaceMounts.values.any { it.activePage })) {
            log.i { "GarlenexPlayer direct_out handover_unverified at=new_play" }
        }
        // Each diagnostic read is wrapped so a failure logs null or "-" instead of aborting play
        // start.
        log.i {
            "GarlenexPlayer event=AVDIAG host direct_out_denied=${runCatching { directOutHealth.isDenied }.getOrNull()} " +
                "health=${runCatching { directOutHealth.diagValue() }.getOrNull() ?: "-"}"
        }
        renderModePromptShownThisPlay = false
        glStallTracker.onNewPlay()
        kernelSoftwareDecodeSwitchedThisOpen.set(false)
        renderModePromptDetector.onNewSession()

        adaptiveController.onNewMedia()
        RenderModeStore.clearAuto()
        try {
            log.i { "GarlenexPlayer event=play_submit player=${hashCode()} pref=${effectiveEnginePreference()}" }
            CrashBreadcrumbs.add("play", "start")
            // The start position rides on the PlayOption.
            val playOption = firstPlaySeekAtStartOption(option)
            // A negative start position is treated as 0.
            requestStartPositionMs = playOption.startPosition.coerceAtLeast(0L)
            startupResumeHintMs = 0L
            resetEarlyResumeSeek()
            // Snapshot taken before play() is submitted, so seek requests counted after it carry a
            // higher generation.
            seekGenerationAtPlay = seekRequestGeneration.value
            val requestId = garlenexPlayer.play(option.uri, playOption)
            // Take the previous session's gateways before this play replaces the session.
            val oldGateways = sessionGateways()
            seamlessSwitchTargetMs = -1L
            playbackGateway = option.gateway
            sessionRootGateway = option.gateway // the gateway that opened this play
            deadGatewayHeld = false
            retiredSwitchGateways.clear()
            sessionGatewayFactory = option.gatewayFactory
            sessionCancelUpstream = option.cancelUpstream
            sessionPrefetchFactory = option.prefetchFactory
            sessionLateKeySource = option.lateKeySource
            sessionTailMoovHook = option.tailMoov
            // Startup cut-restart context; plays without a gateway have none.
            val gateway = option.gateway
            startupCutRestart = gateway
                ?.let { StartupCutRestart(option.sessionId, option.uri, it, playOption) }
            // Close the previous session's gateways off the main thread, after play() returned.
            closeGatewaysOffMain(oldGateways)
            // Apply a pending startup resume hint when this play's gateway serves its source.
            val pendingHint = pendingStartupResumeHint
            if (pendingHint != null) {
                val (hintUrl, hintPositionMs) = pendingHint
                // The pending hint fields are cleared whether or not this play's gateway serves
                // the hint URL, so a hint is tried on one play at most.
                pendingStartupResumeHint = null
                val hintAllowsEarlySeek = pendingEarlySeekAllowed
                pendingEarlySeekAllowed = null
                // An accurate early seek needs an allow predicate; the accurate flag alone is
                // dropped.
                val hintAllowsAccurateEarlySeek = pendingEarlySeekAccurate && hintAllowsEarlySeek != null
                pendingEarlySeekAccurate = false
                pendingHintDurationMs = 0L
                val gatewayForHint = option.gateway?.takeIf { it.servesSource(hintUrl) }
                if (gatewayForHint != null) {
                    earlyResumeSeekAllowed = hintAllowsEarlySeek
                    earlyResumeSeekAccurate = hintAllowsAccurateEarlySeek
                    startupResumeHintMs = hintPositionMs
                    gatewayForHint.warmAt(hintPositionMs, true)
                    gatewayForHint.armRecoveryOpenBudget()
                    log.i { "startup resume hint applied at play pos=$hintPositionMs" }
                    // The seek-at-start counts as an early seek only when the play starts exactly
                    // at the hinted position.
                    if (playOption.startPosition == hintPositionMs && hintAllowsEarlySeek != null) {
                        registerSeekAtStartAsEarlySeek(hintPositionMs, earlyResumeSeekAccurate)
                    }
                }
            }
            // On API 28 and below, announce the cover handoff from the main thread.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P && Looper.myLooper() == Looper.getMainLooper()) {
                LastRenderedFrameCache.announceHandoff(
                    this,
                    coverMediaKey(),
                    requestedStartPositionForCoverMs(),
                    SystemClock.uptimeMillis(),
                ) { (it as? MyukoGarlenexMediampPlayer)?.isStoppedForCoverHandoff == true }
            }
            return requestId
        } catch (e: Exception) {
            // Any failure while starting closes the gateway handed in for this play before
            // rethrowing, so the caller must not reuse it.
            option.gateway?.close()
            throw e
        }
    }

    /**
     * Returns the speed the hold starts with, which may differ from the user's speed in
     * playbackSpeed.
     */
    private fun startupPlaybackSpeed(): Float {
        speedHoldSim = PlayerDebugProperties.read(context, "")?.trim().orEmpty()
        val target = playbackSpeed.value
        val start = startupSpeedHold.begin(target)
        // Logs the user speed, the startup speed actually applied and whether a rebuild armed the hold.
        log.i {
            "GarlenexPlayer event=startup_speed_hold_begin user=$target start=$start " +
                "reason=${if (startupSpeedHold.startedAsRebuild) "armed" else "every_play"} " +
                "rebuild=${startupSpeedHold.startedAsRebuild}"
        }
        return start
    }

    /**
     * Position to restart startup from: the fallback guard's pending restore target when
     * positive, else the fallback position without the current position.
     */
    private fun startupRestartPositionMs(): Long =
        fallbackGuard.pendingRestoreTargetMs.takeIf { (it ?: 0L) > 0 }
            ?: fallbackPositionMs(false)

    private fun stopAdaptiveTick() { adaptiveTickJob?.cancel(); adaptiveTickJob = null }

    private fun syncFallbackReportTimer() {
        fallbackReportJob?.cancel()
        fallbackReportJob = null
        val deadline = fallbackReportTracker.deadlineMs ?: return
        // Any earlier timer is cancelled above, so at most one report timer runs.
        fallbackReportJob = backgroundScope.launch(Dispatchers.Main) {
            // Wall-clock time is read when the timer starts, before the delay, and that value is
            // what flush receives. The wait itself uses the tracker's own clock: with a deadline
            // of 5000 and nowMs() at 3200, it waits 1800 ms, and a past deadline flushes at once.
            val epochMs = System.currentTimeMillis()
            val remainingMs = deadline - fallbackReportTracker.nowMs()
            if (remainingMs > 0) kotlinx.coroutines.delay(remainingMs)
            fallbackReportTracker.flush(epochMs)
            // The running job cancels itself here; nothing suspends after that, so the next timer
            // is still launched. The loop stops once the tracker reports no deadline.
            syncFallbackReportTimer()
        }
    }

    private fun syncFirstFrameStallTimer() {
        firstFrameStallJob?.cancel()
        firstFrameStallJob = null
        val deadline = firstFrameStallWatch.deadlineMs ?: return
        // Any earlier stall timer is cancelled above, so at most one runs.
        firstFrameStallJob = backgroundScope.launch(Dispatchers.Main) {
            val remainingMs = deadline - firstFrameStallWatch.nowMs()
            if (remainingMs > 0) kotlinx.coroutines.delay(remainingMs)
            firstFrameStallWatch.onSilentTimeout()
            // Rescheduling from inside the job cancels the job itself; this is harmless because
            // nothing suspends afterwards. With no deadline left, no new timer starts.
            syncFirstFrameStallTimer()
        }
    }

    /** Reports the host background state and logs only on a change, with the resulting
     *  gateway prefetch mode. */
    private fun syncHostBackground() {
        val background = allMountsBackground()
        // With no surface mounts the host state is reported as unknown (null), not background.
        P2pHost.reportHostBackground(this, background.takeIf { surfaceMounts.isNotEmpty() })
        // hostBackground holds the last logged value, so repeated syncs with the same state log
        // nothing.
        if (background != hostBackground) {
            hostBackground = background
            log.i {
                "GarlenexPlayer host_background=$background " +
                    "gateway_prefetch=${if (background) "read_head_only" else "normal"}"
            }
        }
    }

    private fun syncNoisyPauser() {
        noisyPauser.sync(
            AudioBecomingNoisyPauser.shouldBeAudible(
                playbackState.value == PlaybackState.PLAYING,
                pausedByBufferingState.value,
            ),
        )
    }

    /** Whether the network is definitely offline; a failing check counts as online. */
    private fun systemOffline(): Boolean =
        runCatching { networkDefinitelyOffline() }.getOrDefault(false)

    /** Outside the foreground phase, the tail moov fetch only uses an unmetered network. */
    private fun tailMoovNetworkAllowed(): Boolean {
        if (tailPrefetchPhase == TailPrefetchPhase.Foreground) return true
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        val capabilities = runCatching {
            manager?.getNetworkCapabilities(manager.activeNetwork)
        }.getOrNull() ?: return false
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
    }

    /** Takes the prepared switch gateway once; closes it when it cannot serve [sourceUri]. */
    private fun takePreparedSwitchGateway(sourceUri: String): GarlenexPlaybackGateway? {
        val prepared = preparedSwitchGateway ?: return null
        // Cleared before the reuse check, so a prepared gateway is handed out once at most and is
        // either returned or closed.
        preparedSwitchGateway = null
        if (preparedSwitchGatewayReusable(
                prepared.url,
                sourceUri,
                SystemClock.elapsedRealtime() - prepared.atElapsedMs,
            )
        ) {
            return prepared.gateway
        }
        prepared.gateway.close()
        return null
    }
}
