package com.yy.myuko.feature.videoplayer.player

import android.content.Context
import android.os.Build
import android.os.SystemClock
import androidx.annotation.OptIn
import androidx.media3.common.util.UnstableApi
import com.yy.myuko.core.platform.LogRedact
import com.yy.myuko.feature.videoplayer.data.ScreenTransitionHolds
import com.yy.myuko.feature.videoplayer.data.SplitPathStatsSource
import com.yy.myuko.feature.videoplayer.data.droppedOfTotal
import com.garlenex.player.GarlenexError
import com.garlenex.player.GarlenexPlayer
import com.garlenex.player.engine.EngineType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import org.tallator.mediamp.AbstractMediampPlayer
import org.tallator.mediamp.source.MediaData
import java.util.Locale

// Excerpt of the player class. This part covers restart and recovery handling:
// single startup round release, render mode prompting, surface visibility,
// UHD slow-network timeouts, seek position reporting and startup cut restarts.
// Members used here but declared in other parts:
//   fun cancelErrorHold()
//   private fun clearTerminalErrorLatch(s: String)
//   fun isAdaptiveOn(): Boolean
//   private fun isDirectOutSwitchable(): Boolean
//   private fun isSeekTtlPaused(): Boolean
//   private fun releaseSingleStartupRound()
//   private fun replayAfterStartupCut(host: String, restart: StartupCutRestart?, kernelUri: String, option: PlayOption): PlaybackRequestId
//   private fun syncFallbackReportTimer()
//   fun syncFirstFrameStallTimer()
//   internal fun failOnDeadGateway(error: GarlenexError, tag: String)
//   private fun isSeekTtlPaused(state: PlaybackState): Boolean
//   companion object
//   class EarlyResumeSeek
@OptIn(UnstableApi::class)
class MyukoGarlenexMediampPlayer(
    private val context: Context,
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

    @Volatile private var directOutRenderPath: String? = null
    @Volatile private var earlyResumeSeek: EarlyResumeSeek? = null
    @Volatile private var earlyResumeSeekAccurate: Boolean = false
    @Volatile private var earlyResumeSeekAllowed: ((Long) -> Boolean)? = null
    @Volatile private var kernelPreparedForPlay: Boolean = false
    private var lastSurfaceVisibleHint: Boolean? = null
    @Volatile private var pendingSeekAtMs: Long
    private var playbackGateway: GarlenexPlaybackGateway? = null
    @Volatile private var renderModePromptShownThisPlay: Boolean = false
    private var requestNoLowerQuality: Boolean = false
    private var sessionRootGateway: GarlenexPlaybackGateway? = null
    private var singleRoundEnginePin: Pair<EngineType, EngineType>? = null
    private var singleStartupRoundUri: String? = null
    private var startupCutRestart: StartupCutRestart? = null
    @Volatile private var pendingSeekTargetMs: Long
    @Volatile private var pendingSeekFromMs: Long
    @Volatile private var seekGenerationAtPlay: Long
    @Volatile private var requestExpectedVideoSize: Pair<Int, Int>
    @Volatile private var seamlessSwitchTargetMs: Long
    private val fallbackGuard: EngineFallbackGuard
    private val firstFrameRenderedState: MutableStateFlow<Boolean>
    private val firstFrameStallWatch: FirstFrameStallWatch
    private val firstFrameNetSlowWatch: FirstFrameNetSlowWatch
    private val fallbackReportTracker: EngineFallbackReportTracker
    private val surfaceMounts: HashMap<Any, SurfaceMount>
    private val screenTransitionHolds: ScreenTransitionHolds
    private val garlenexPlayer: GarlenexPlayer
    private val playTakeoverGate: GarlenexPlayTakeoverGate
    private val playbackSpeed: GarlenexPlaybackSpeed
    private val playFrameCounts: FrameCountWindow
    private val splitPathStatsSource: SplitPathStatsSource
    private val glStallTracker: GlStallTracker

    class SurfaceMount(
        val activePage: Boolean,
        val appForeground: Boolean,
        val resumed: Boolean,
    )

    class GarlenexData(
        mediaData: MediaData,
        releaseResource: () -> Unit,
        val play: suspend () -> Unit,
    ) : AbstractMediampPlayer.Data(mediaData, releaseResource)

    /**
     * Does nothing unless a single-round pin exists. Only the first engine of the pin is used to
     * pick a backup.
     */
    private fun releaseSingleStartupRoundAfterFirstFrame() {
        val pin = singleRoundEnginePin ?: return
        val (pinned) = pin
        releaseSingleStartupRound()
        val active = garlenexPlayer.activeEngine
        val backup = singleRoundBackupAfterFirstFrame(pinned, active)
        /**
         * A failing restore is logged and counted as not restored, so the unpin still completes.
         */
        val restored = if (backup != null) {
            runCatching { garlenexPlayer.restoreFallbackEngine(backup) }
                .onFailure { e ->
                    logger.w {
                        "GarlenexPlayer event=restore_fallback_engine_failed backup=$backup err=${e.message}" +
                            " player=${hashCode()}"
                    }
                }
                .getOrDefault(false)
        } else {
            false
        }
        logger.i {
            "GarlenexPlayer event=single_startup_round_unpin pinned=$pinned active=$active" +
                " backup=${backup ?: "-"} restored=$restored player=${hashCode()}"
        }
    }

    /**
     * Built on first use, so the prompt quota is installed once per player. The quota uses
     * wall-clock time and the detector uses elapsedRealtime.
     */
    private val renderModePromptDetector: RenderModePromptDetector by lazy {
        val store = RenderModePromptPrefsStore(context)
        RenderModeStore.installPromptQuota(store, System::currentTimeMillis)
        RenderModePromptDetector(store, SystemClock::elapsedRealtime)
    }

    private val renderModePromptLoop: RenderModePromptLoop by lazy {
        RenderModePromptLoop(
            backgroundScope,
            renderModePromptDetector,
            {
                val counts = playFrameCounts.current()
                val splitCounts = splitPathStatsSource.snapshot()?.droppedOfTotal()
                FrameSample(counts?.first, counts?.second, splitCounts?.first, splitCounts?.second)
            },
            {
                val renderPath = directOutRenderPath
                // The order sets priority: adaptive mode suppresses prompts, and a GL prompt wins
                // over a direct prompt when both apply.
                when {
                    isAdaptiveOn() -> null
                    DirectOutEligibility.isPromptableRenderPath(
                        renderPath,
                        Build.VERSION.SDK_INT,
                        isDirectOutSwitchable(),
                    ) -> "gl"
                    DirectOutEligibility.isDirectPromptable(renderPath, RenderModeStore.state.value?.user) -> "direct"
                    else -> null
                }
            },
            { mode: String ->
                renderModePromptShownThisPlay = true
                logger.i { "GarlenexPlayer render_mode_prompt mode=$mode rp=${directOutRenderPath ?: "-"}" }
                RenderModeStore.requestPrompt(mode)
            },
            playbackSpeed = { playbackSpeed.value },
        )
    }

    private fun reopenWithMaoIfGlStalled(): Boolean {
        // AUTO is passed as null rather than as an engine name.
        val engine = garlenexPlayer.activeEngine
            .takeIf { it != EngineType.AUTO }
            ?.name
            ?.lowercase(Locale.ROOT)
        if (!glStallTracker.shouldReopenWithMao(engine)) {
            return false
        }
        val reopened = garlenexPlayer.reopenWithMao()
        logger.i { "GarlenexPlayer event=gl_stall_reopen engine=$engine reopened=$reopened player=${hashCode()}" }
        if (reopened) {
            glStallTracker.onReopenedWithMao()
            // The terminal error latch is cleared only after a successful reopen, so a failed
            // reopen keeps its error state.
            clearTerminalErrorLatch("reopen_mao")
        }
        return reopened
    }

    private fun reportFallbackPinEvent(event: String, pin: EngineFallbackPin<EngineType>, detail: String) {
        logger.i {
            "GarlenexPlayer engine_pin event=$event engine=${pin.engine.name.lowercase(Locale.ROOT)}" +
                " reason=${pin.reason} host=${LogRedact.host(engineFallbackSourceHost(pin.sourceKey))} $detail"
        }
    }

    private fun reportSurfaceVisible() {
        val hint = DirectOutEligibility.surfaceVisibleHint(
            surfaceMounts.isNotEmpty(),
            surfaceMounts.values.any { it.activePage && it.resumed },
            screenTransitionHolds.active,
        )
        // Forwards only on a change. The first call always forwards, since the cached hint starts
        // as null.
        if (hint == lastSurfaceVisibleHint) {
            return
        }
        lastSurfaceVisibleHint = hint
        logger.i { "GarlenexPlayer surface_visible hint=$hint" }
        garlenexPlayer.setSurfaceVisible(hint)
    }

    private fun reportUhdNetSlowEarlyTimeout(veto: String) {
        val (width, height) = requestExpectedVideoSize
        if (uhdNetSlowEarlyTimeout(true, width, height, firstFrameRenderedState.value)) {
            if (!requestNoLowerQuality) {
                // Taken before the launch so the coroutine can compare by identity. If a restart
                // replaces sessionRootGateway before the Main dispatch runs, the stale timeout is
                // dropped.
                val gateway = sessionRootGateway
                backgroundScope.launch(Dispatchers.Main) {
                    // Only fail when the session that asked for the timeout is still the active one.
                    val sameSession = sessionRootGateway === gateway
                    logger.i {
                        "GarlenexPlayer event=uhd_netslow_early_timeout veto=$veto expected=${width}x$height" +
                            " sameSession=$sameSession rendered=${firstFrameRenderedState.value}" +
                            " player=${this@MyukoGarlenexMediampPlayer.hashCode()}"
                    }
                    // A frame that renders between scheduling and running cancels the failure.
                    if (sameSession && !firstFrameRenderedState.value) {
                        // Cleared before failing so the single startup round does not survive into
                        // recovery from this timeout.
                        singleStartupRoundUri = null
                        failOnDeadGateway(
                            GarlenexError.NetworkTimeout(
                                "uhd_netslow_early_timeout: veto=$veto expected=${width}x$height",
                            ),
                            "uhd_early",
                        )
                    }
                }
                // Returning here skips the no_lower skip log, which belongs only to requests that
                // forbid a lower quality.
                return
            }
            logger.i {
                "GarlenexPlayer event=uhd_netslow_early_timeout skip reason=no_lower veto=$veto" +
                    " expected=${width}x$height player=${hashCode()}"
            }
        }
    }

    /**
     * Returns the position to show the UI. A pending seek (target of zero or more) goes first, and
     * SeekTargetPolicy may hold the display at the target. A seamless-switch target of -1 means
     * none is active.
     */
    private fun reportedPositionMs(positionMs: Long): Long {
        val seekTargetMs = pendingSeekTargetMs
        if (seekTargetMs >= 0L) {
            val sinceSeekMs = SystemClock.elapsedRealtime() - pendingSeekAtMs
            val reported = SeekTargetPolicy.reported(
                positionMs,
                seekTargetMs,
                pendingSeekFromMs,
                sinceSeekMs,
                isSeekTtlPaused(),
            )
            if (reported != positionMs) {
                return reported
            }
        }
        val switchTargetMs = seamlessSwitchTargetMs
        if (switchTargetMs < 0L) {
            return positionMs
        }
        // Keep reporting the switch target until playback gets within 1.5 s of it.
        if (positionMs >= switchTargetMs - 1500L) {
            seamlessSwitchTargetMs = -1L
            return positionMs
        }
        return switchTargetMs
    }

    private fun resetEarlyResumeSeek() {
        earlyResumeSeekAllowed = null
        earlyResumeSeekAccurate = false
        earlyResumeSeek = null
        kernelPreparedForPlay = false
        // -1 marks that no seek generation was recorded at play.
        seekGenerationAtPlay = -1L
    }

    private fun resetForGatewayRestart() {
        // Error state is cleared first so the restarted request does not inherit a terminal latch
        // or hold.
        clearTerminalErrorLatch("reopen")
        cancelErrorHold()
        fallbackGuard.reset()
        firstFrameStallWatch.onNewRequest()
        firstFrameNetSlowWatch.onNewRequest()
        // The stall timer is synced only after both first-frame watches have been reset for the
        // new request.
        syncFirstFrameStallTimer()
        fallbackReportTracker.onRequestStarted()
        syncFallbackReportTimer()
    }

    private fun restartAfterStartupCut(gateway: GarlenexPlaybackGateway, host: String) {
        // Read once so runStartupCutRestart and the replay callback see the same restart value.
        val restart = startupCutRestart
        val outcome = runStartupCutRestart(
            restart,
            gateway,
            playbackGateway,
            firstFrameRenderedState.value,
            playTakeoverGate,
            ::resetForGatewayRestart,
            ::syncFirstFrameStallTimer,
        ) { kernelUri, option -> replayAfterStartupCut(host, restart, kernelUri, option) }
        when (outcome) {
            // A successful restart is not logged here.
            StartupCutRestartOutcome.RESTARTED -> Unit
            StartupCutRestartOutcome.PLAY_FAILED -> logger.w { "event=startup_cut_restart_failed host=$host" }
            else -> logger.i { "event=startup_cut_restart_skip reason=${outcome.reason} host=$host" }
        }
    }
}
