package com.yy.myuko.feature.videoplayer.player

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.SystemClock

import androidx.annotation.OptIn
import androidx.media3.common.util.UnstableApi
import co.touchlab.kermit.Logger
import com.yy.myuko.feature.videoplayer.data.PlaybackEngineSwitch
import com.garlenex.player.GarlenexError
import com.garlenex.player.GarlenexPlayer
import com.garlenex.player.engine.EngineType
import java.util.concurrent.Executors
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow

import org.tallator.mediamp.AbstractMediampPlayer
import org.tallator.mediamp.source.MediaData

/**
 * Mediamp player backed by the Garlenex engine.
 */
@OptIn(markerClass = [UnstableApi::class])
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
    private var activeStallCapMs: Long? = null
    private var credentialHoldMark: Long? = null
    internal var debugPreFirstFrameErrorJob: Job? = null

    @Volatile
    private var engineSwitchCount: Int = 0
    private var heldError: GarlenexError? = null
    private var heldErrorJob: Job? = null
    private var heldErrorOwner: HeldErrorOwner? = null

    @Volatile
    private var lastEngineSwitch: PlaybackEngineSwitch? = null
    private var maoStallEdgeHeldForEos: Boolean = false

    @Volatile
    private var pendingSeekAtMs: Long = 0L
    internal var playbackGateway: GarlenexPlaybackGateway? = null

    @Volatile
    internal var reseekHostClosed: Boolean = false

    @Volatile
    private var seekClampDurationMs: Long = 0L
    internal var sessionRootGateway: GarlenexPlaybackGateway? = null
    private var singleStartupRoundPinRendered: Boolean = false
    private var singleStartupRoundStallCapMs: Long? = null
    internal var singleStartupRoundUri: String? = null
    private val publishedErrorRequest: PublishedErrorRequest
    private val terminalErrorLatch: TerminalErrorLatch
    private val mutableLastError: MutableStateFlow<GarlenexError?>

    @Volatile
    private var pendingSeekTargetMs: Long = -1L
    private val retiredSwitchGateways: MutableList<GarlenexPlaybackGateway>

    /** Retained-backup fallback guard; its seek TTL follows [isSeekTtlPaused]. */
    internal val fallbackGuard = EngineFallbackGuard(isSeekTtlPaused = { isSeekTtlPaused() })

    /**
     * The pin tracker treats an engine as the open main engine only when PlayerModuleRoles maps it
     * to the main feature module.
     */
    private val fallbackPinTracker: EngineFallbackPinTracker<EngineType> =
        EngineFallbackPinTracker(
            logTag = "GarlenexPlayer",
            isOpenMain = { PlayerModuleRoles.moduleFor(it) == MAIN_FEATURE_MODULE },
        )
    private val engineSwitchesState: MutableStateFlow<Int>
    private val maoStallEdge: MaoStallEdge
    private val noisyPauser: AudioBecomingNoisyPauser

    /** Debug audio-track selection working on the engine's audio tracks (track type 1). */
    private val debugAudioTrack =
        DebugAudioTrackSelector(
            { PlayerDebugProperties.read(context, "") },
            { garlenexPlayer.mediaTracks },
            { garlenexPlayer.currentMediaTrack(1) },
            { trackId: Long -> garlenexPlayer.selectMediaTrack(1, trackId) },
        )
    internal val audioTrackController: AudioTrackController
    internal val firstFrameStallWatch: FirstFrameStallWatch
    private val firstFrameNetSlowWatch: FirstFrameNetSlowWatch
    internal val fallbackReportTracker: EngineFallbackReportTracker
    private val unmountedFallbacks: UnmountedFallbackBuffer
    private val staleDrainHandler: Handler
    private val p2pLateRoomHandler: Handler
    private val p2pLateRoom: P2pLateRoomAttacher
    internal val garlenexPlayer: GarlenexPlayer
    internal val playTakeoverGate: GarlenexPlayTakeoverGate

    /**
     * Tears down the per-session host state: P2P room, owned tail-moov
     * probes, startup-round state, listener, error hold, timers, handlers,
     * audio helpers and finally the playback gateways.
     */
    private fun closeHostState() {
        P2pHost.forgetHostBackground(this)
        p2pLateRoom.onClose()
        p2pLateRoomHandler.removeCallbacksAndMessages(null)
        // Only the probes this player started are cancelled.
        TailMoovStore.shared.cancelOwnedBy(this)
        unmountedFallbacks.clear()
        singleStartupRoundUri = null
        singleStartupRoundStallCapMs = null
        singleStartupRoundPinRendered = false
        activeStallCapMs = null
        // Runs after the startup-round fields are nulled, so none of them survive the release.
        releaseSingleStartupRound()
        playTakeoverGate.close()
        garlenexPlayer.removeListener(garlenexListener)
        // Cancelling the hold here means an error arriving after close cannot be consumed by a
        // hold from this session.
        cancelErrorHold()
        firstFrameStallWatch.onNewRequest()
        firstFrameNetSlowWatch.onNewRequest()
        syncFirstFrameStallTimer()
        cancelDebugPreFirstFrameError()
        fallbackReportTracker.onStopped()
        syncFallbackReportTimer()
        fallbackGuard.reset()
        fallbackPinTracker.reset()
        staleDrainHandler.removeCallbacksAndMessages(null)
        // The volatile flag is raised before queued reseek callbacks are dropped, so code that
        // checks it sees the host as closed.
        reseekHostClosed = true
        seekAtStartReseekHandler.removeCallbacksAndMessages(null)
        noisyPauser.release()
        debugAudioTrack.release()
        audioTrackController.release()
        closePlaybackGateway()
    }

    /** Resets the MAO stall edge and publishes the stall end unless it is held for EOS. */
    private fun closeMaoStallEdge() {
        // The edge is reset on every call. Whether a stall was open is captured before the EOS
        // hold is checked.
        val wasStalled = maoStallEdge.reset() == MaoStallEdge.Edge.End
        if (maoStallEdgeHeldForEos) {
            // Held for EOS: only drop the hold, publish nothing.
            maoStallEdgeHeldForEos = false
            return
        }
        if (wasStalled) publishMaoStallEdge(false)
    }

    /**
     * Drops the prepared switch gateway, detaches all session gateways
     * and closes them.
     */
    internal fun closePlaybackGateway() {
        discardPreparedSwitchGateway()
        // The list is captured before the fields are nulled. Closing then works on this snapshot,
        // and anything reading the fields sees no gateway from here on.
        val gateways = sessionGateways()
        playbackGateway = null
        sessionRootGateway = null
        retiredSwitchGateways.clear()
        closeGatewaysOffMain(gateways)
    }

    /**
     * Gateways close in two phases: their I/O shuts down on the caller thread, and their workers
     * are released later on the shared serial executor. Each call sits in runCatching, so one
     * failing gateway does not stop the others from closing.
     */
    private fun closeGatewaysOffMain(gateways: List<GarlenexPlaybackGateway>) {
        if (gateways.isEmpty()) return
        val closeStarted = SystemClock.elapsedRealtime()
        // Phase 1: shut down gateway I/O inline on the caller thread.
        for (g in gateways) runCatching { g.closeIo() }
        val ioMs = SystemClock.elapsedRealtime() - closeStarted
        // Phase 2: release the gateway workers on the serial closer executor.
        gatewayCloser.execute {
            val releaseStarted = SystemClock.elapsedRealtime()
            for (g in gateways) runCatching { g.releaseWorkers() }
            val releaseMs = SystemClock.elapsedRealtime() - releaseStarted
            // The log fires only if either phase took at least 16 ms. For example, ioMs=3 with
            // releaseMs=20 is logged, while 15 and 15 is not.
            if (releaseMs >= 16 || ioMs >= 16) {
                logger.i {
                    "GarlenexPlayer event=gateway_close_off_main count=${gateways.size} ioMs=$ioMs poolsMs=$releaseMs"
                }
            }
        }
    }

    private fun cancelDebugPreFirstFrameError() {
        debugPreFirstFrameErrorJob?.cancel()
        debugPreFirstFrameErrorJob = null
    }

    /**
     * Clear a pending terminal-error hold, so that a later error gets a
     * fresh hold instead of being consumed by the old one.
     */
    internal fun cancelErrorHold() {
        heldErrorJob?.cancel()
        heldErrorJob = null
        heldError = null
        heldErrorOwner = null
        // The credential hold mark belongs to the error hold and is cleared with it.
        credentialHoldMark = null
    }

    private fun clampedSeekTarget(rawPositionMs: Long): Long {
        // The volatile duration is read once, so the clamp and the log line use the same value.
        val duration = seekClampDurationMs
        val clamped = clampSeekTarget(rawPositionMs, duration)
        if (clamped != rawPositionMs) {
            logger.i {
                "GarlenexPlayer event=seek_clamped from=$rawPositionMs to=$clamped duration=$duration"
            }
        }
        return clamped
    }

    /** Forgets the pending seek target once it expired or the position landed on it. */
    internal fun clearPendingSeekIfLanded(positionMs: Long) {
        // A negative target means no seek is pending.
        val targetMs = pendingSeekTargetMs
        if (targetMs < 0L) return
        val pendingExpired =
            SeekTargetPolicy.expired(
                SystemClock.elapsedRealtime() - pendingSeekAtMs,
                isSeekTtlPaused(),
            )
        // A position of 0 never counts as landing, so only the TTL can clear a target while the
        // reported position is still zero.
        if (pendingExpired ||
            (positionMs > 0L && EngineFallbackGuard.seekLanded(positionMs, targetMs))
        ) {
            pendingSeekTargetMs = -1L
        }
    }

    /**
     * Clears every published error view and the terminal latch, then zeroes the switch count. This
     * gives each prepare a clean error and switch state.
     */
    private fun clearPlaybackErrorDetails() {
        lastErrorKind.value = null
        mutableLastError.value = null
        lastErrorDetails.value = null
        publishedErrorRequest.clear()
        clearTerminalErrorLatch(site = "prepare")
        lastEngineSwitch = null
        // A new prepare resets the engine switch count, also on the observable counter.
        engineSwitchCount = 0
        engineSwitchesState.value = 0
    }

    private fun clearTerminalErrorLatch(site: String) {
        terminalErrorLatch.clear()?.let { previousCode ->
            logger.i {
                "GarlenexPlayer event=error_latch_cleared code=$previousCode site=$site " +
                    "player=${hashCode()}"
            }
        }
    }

    private fun credentialRefreshUri(uri: String): String =
        if (usesPlaybackGateway(uri)) {
            // With no current gateway, or if proxyFor throws, the original uri is returned
            // unchanged. In both cases the refresh still gets a usable uri.
            playbackGateway
                ?.let { gateway ->
                    runCatching { gateway.proxyFor(uri) }
                        .onFailure { error ->
                            logger.w {
                                "credential refresh gateway failed, using original uri: ${error.message}"
                            }
                        }
                        .getOrDefault(uri)
                }
                ?: uri
        } else {
            uri
        }

    private fun currentDirectOutDeviceTraits(): DirectOutDeviceTraits {
        val sdkInt = Build.VERSION.SDK_INT
        // SOC_MODEL exists from API 31 on.
        val socModel: String = if (sdkInt >= 31) Build.SOC_MODEL else ""
        return DirectOutDeviceTraits(
            Build.MODEL ?: "",
            listOf(Build.BRAND ?: "", Build.MANUFACTURER ?: ""),
            listOf(socModel, Build.HARDWARE ?: "", Build.BOARD ?: ""),
            sdkInt,
            Build.DEVICE ?: "",
        )
    }

    private fun debugByterangeRouteOff(): Boolean =
        PlayerDebugProperties.read(context, "")?.trim() == "off"

    private fun debugEngineOverride(): PreferredEngine? =
        PlayerDebugProperties.read(context, "")?.let { PreferredEngine.fromToken(it) }

    internal fun debugFailCount(): Int =
        PlayerDebugProperties.readLong(context, "").toInt()

    /** Segment index from which failures are injected, or -1 when unset or not a number. */
    internal fun debugFailFromSegment(): Int =
        PlayerDebugProperties.read(context, "")?.toIntOrNull() ?: -1

    internal fun debugFailStatus(): Int =
        PlayerDebugProperties.readLong(context, "").toInt()

    internal fun debugForcePlay403(): String? =
        PlayerDebugProperties.read(context, "")

    private fun debugGatewayHlsTrickleMode(): String =
        PlayerDebugProperties.read(context, "")?.trim() ?: ""

    internal fun debugGatewayInjectHlsSlow(): DebugHlsSlowInject? =
        PlayerDebugProperties.read(context, "")?.let { DebugHlsSlowInject.parse(it) }

    internal fun debugGatewayInjectOutage(): DebugOutageInject? =
        PlayerDebugProperties.read(context, "")?.let { DebugOutageInject.parse(it) }

    internal fun debugGatewayInjectReject(): DebugRejectInject? =
        PlayerDebugProperties.read(context, "")?.let { DebugRejectInject.parse(it) }

    internal fun debugGatewayInjectSlow(): DebugSlowInject? =
        PlayerDebugProperties.read(context, "")?.let { DebugSlowInject.parse(it) }

    internal fun debugGatewayInjectTailCold(): DebugTailColdInject? =
        PlayerDebugProperties.read(context, "")?.let { DebugTailColdInject.parse(it) }

    internal fun debugGatewayInjectTrickle(): DebugTrickleInject? =
        PlayerDebugProperties.read(context, "")?.let { DebugTrickleInject.parse(it) }

    private fun debugGatewayOpenRetryOff(): Boolean =
        PlayerDebugProperties.read(context, "")?.trim() == "0"

    private fun debugGatewayRangePrefetchOff(): Boolean =
        PlayerDebugProperties.read(context, "")?.trim() == "0"

    /** Throws a synthetic rate-limit error while the debug switch is set. */
    private fun debugInjectCallbackLimit() {
        if (PlayerDebugProperties.readLong(context, "") > 0L) {
            throw TooManyRequestsException("injected by debug switch INJECT_CB_LIMIT")
        }
    }

    internal fun debugKeyDelayMs(): Long =
        PlayerDebugProperties.readLong(context, "")

    private fun debugNarrowbandGuardOn(): Boolean =
        PlayerDebugProperties.read(context, "")?.trim() == "1"

    private fun debugPrefetchWorkers(): Int =
        PlayerDebugProperties.readLong(context, "").toInt()

    internal fun debugSegmentDelayMs(): Long =
        PlayerDebugProperties.readLong(context, "")

    internal fun debugUpstreamDelayMs(): Long =
        PlayerDebugProperties.readLong(context, "")

    /**
     * play is run by the player to start playback, and releaseResource is handed to the base Data
     * for cleanup.
     */
    public class GarlenexData(
        mediaData: MediaData,
        releaseResource: () -> Unit,
        val play: suspend () -> Unit,
    ) : AbstractMediampPlayer.Data(mediaData, releaseResource)

    companion object {
        private val logger = Logger.withTag("GarlenexPlayer")

        /**
         * Reflective call of `GarlenexPlayer.canForceSoftwareDecode()`, or null
         * when the engine has no such no-argument method.
         */
        private val canForceSoftwareDecodeCall: ((GarlenexPlayer) -> Boolean)? by lazy {
            // If no matching method exists, first throws NoSuchElementException, and runCatching
            // turns that into a null result.
            runCatching {
                val method =
                    GarlenexPlayer::class.java.methods.first {
                        it.name == "canForceSoftwareDecode" && it.parameterTypes.isEmpty()
                    }
                // The method is looked up once, when the lazy value is first read. Exceptions
                // thrown by invoke at call time are not caught here and reach the caller.
                val call: (GarlenexPlayer) -> Boolean = { player -> method.invoke(player) as Boolean }
                call
            }.getOrNull()
        }
    }
}

/** Serial executor that releases gateway workers off the caller thread. */
private val gatewayCloser = Executors.newSingleThreadExecutor()
