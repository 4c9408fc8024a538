package com.yy.myuko.feature.videoplayer.player

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.annotation.OptIn
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DataSource
import com.yy.myuko.feature.videoplayer.player.render.RenderPath
import com.yy.myuko.feature.videoplayer.player.render.RenderPathFollow
import com.garlenex.player.PlayOption
import com.garlenex.player.PlaybackRequestId
import com.garlenex.player.GarlenexError
import com.garlenex.player.GarlenexPlayer
import com.garlenex.player.engine.EngineType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import org.tallator.mediamp.AbstractMediampPlayer
import org.tallator.mediamp.source.MediaData

@OptIn(UnstableApi::class)
class MyukoGarlenexMediampPlayer(
    internal val garlenexPlayer: GarlenexPlayer,
    private val forceMedia3ForUhd: () -> Boolean,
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
    class GarlenexData(
        mediaData: MediaData,
        releaseResource: () -> Unit,
        val play: suspend () -> Unit,
    ) : AbstractMediampPlayer.Data(mediaData, releaseResource)

    private var byterangeRouted: Pair<String, UnsupportedByterangeKind>? = null
    private var deadGatewayHeld: Boolean = false
    private var directFaceAttached = false

    /**
     * Volatile makes writes visible to readers on other threads.
     */
    @Volatile
    private var directOutRenderPath: String? = null
    private var enginePinnedBySource: Boolean = false
    private var hostForcedSoftDecodeThisRequest: Boolean = false
    private var ijkGatewayDirectRetried: Boolean = false
    private var lastStartedSourceUri: String? = null
    internal var playbackGateway: GarlenexPlaybackGateway? = null

    @Volatile
    private var requestStartPositionMs: Long = 0L
    private var sessionGatewayFactory: DataSource.Factory? = null
    private var sessionLateKeySource: GarlenexPlaybackGateway.LateKeySource? = null
    private var sessionPrefetchFactory: DataSource.Factory? = null
    internal var sessionRootGateway: GarlenexPlaybackGateway? = null
    private var startupCutRestart: StartupCutRestart? = null
    private var upstreamSilentGiveUpJob: Job? = null
    private val retiredSwitchGateways = mutableListOf<GarlenexPlaybackGateway>()
    private var sessionCancelUpstream: (Thread) -> Unit = {}
    internal val fallbackGuard = EngineFallbackGuard()
    internal val firstFrameRenderedState = MutableStateFlow(false)
    private val firstFramePresentGate = FirstFramePresentGate()
    private val firstFrameNetSlowWatch = FirstFrameNetSlowWatch()
    private val staleDrainHandler = Handler(Looper.getMainLooper())
    internal val kernelReleaseGate = KernelReleaseGate()
    internal val playTakeoverGate = GarlenexPlayTakeoverGate(backgroundScope)
    private val startupSpeedHold = StartupSpeedHold()
    private val playbackSpeed = GarlenexPlaybackSpeed(garlenexPlayer)
    private val glStallTracker = GlStallTracker()

    internal val seekAtStartReseekHandler: Handler by lazy { Handler(Looper.getMainLooper()) }

    private val resumeSeekReasonCall by lazy { seekReasonCall("RESUME") }

    /**
     * elapsedRealtime is monotonic, so wall-clock changes do not shift this value.
     */
    private val sessionFallbackPin: () -> Long = { SystemClock.elapsedRealtime() }

    // 启动截断后重拨：按 option 起播位置重新 play，并视情况以 1.0 倍速暂持启动
    private fun playStartupCutRestart(
        host: String,
        restart: StartupCutRestart?,
        kernelUri: String,
        option: PlayOption,
    ): PlaybackRequestId {
        logger.w {
            "event=startup_cut_restart host=$host startPositionMs=${option.startPosition} " +
                "optionStartMs=${restart?.option?.startPosition} player=${hashCode()}"
        }
        // Negative start positions are clamped, e.g. -500 becomes 0.
        requestStartPositionMs = option.startPosition.coerceAtLeast(0L)
        // The user speed is read before play so the log shows what the hold replaced with 1.0.
        val userSpeed = playbackSpeed.value
        val holdStartupSpeed = startupSpeedHold.onStartupCutRestart(userSpeed)
        val requestId = garlenexPlayer.play(kernelUri, option)
        if (holdStartupSpeed) {
            garlenexPlayer.setSpeed(1.0f)
            logger.i {
                "GarlenexPlayer event=startup_speed_hold_begin user=$userSpeed start=1.0 reason=startup_cut_restart"
            }
        } else {
            logger.i {
                "GarlenexPlayer event=startup_speed_hold_skip reason=${startupSpeedHold.lastKernelStageSkipReason} " +
                    "source=startup_cut_restart user=$userSpeed"
            }
        }
        return requestId
    }

    private fun restorePositionAfterEngineSwitch(restoreAllowed: Boolean) {
        // A null target means no restore is due and nothing is sought.
        val target = fallbackGuard.consumeRestorePosition(garlenexPlayer.currentPosition, restoreAllowed) ?: return
        logger.i { "GarlenexPlayer restore position after engine switch: target=${target}ms" }
        performSeek(target)
    }

    // IJK 经 gateway 收到 4xx 时，关闭 gateway 改为直连原始 uri 重拨一次
    private fun retryIjkDirectAfterGatewayClientError(error: GarlenexError): Boolean {
        val restart = startupCutRestart
        val sourceUri = lastStartedSourceUri
        val status = playbackGateway?.clientErrorReplyStatus()
        val skipReason = ijkGatewayDirectRetrySkipReason(
            hostForcedSoftDecodeThisRequest,
            garlenexPlayer.activeEngine == EngineType.IJK,
            firstFrameRenderedState.value,
            status,
            ijkGatewayDirectRetried,
            restart != null && sourceUri != null && GarlenexPlaybackGateway.isKernelSafeUri(sourceUri),
        )
        // restart and sourceUri are checked again so they can be used as non-null below.
        if (skipReason == null && restart != null && sourceUri != null) {
            // The flag is set before the attempt, so a failed or thrown retry still counts and no
            // second direct retry follows.
            ijkGatewayDirectRetried = true
            logger.w {
                "GarlenexPlayer event=ijk_gw4xx_direct_retry status=$status code=${error.code} " +
                    "startPositionMs=${restart.option.startPosition} player=${hashCode()}"
            }
            // The gateway is closed and state reset before the new play, so the kernel cannot keep
            // reading from the old gateway.
            closePlaybackGateway()
            resetForGatewayRestart()
            requestStartPositionMs = restart.option.startPosition.coerceAtLeast(0L)
            // A throw from play is caught and reported as false, leaving the caller to handle the
            // error another way.
            return try {
                playTakeoverGate.restart(restart.sessionId) {
                    garlenexPlayer.play(sourceUri, restart.option)
                }
                true
            } catch (e: Exception) {
                logger.w {
                    "GarlenexPlayer event=ijk_gw4xx_direct_retry_failed error=${e::class.simpleName} player=${hashCode()}"
                }
                false
            }
        }
        // The skip is logged only for requests where the host forced soft decoding.
        if (hostForcedSoftDecodeThisRequest) {
            logger.i {
                "GarlenexPlayer event=ijk_gw4xx_direct_retry_skip reason=$skipReason status=${status ?: "-"} " +
                    "code=${error.code} player=${hashCode()}"
            }
        }
        return false
    }

    // 源不支持 byterange 时切到 media3 重启当前请求
    internal fun routeUnsupportedByterange(gateway: GarlenexPlaybackGateway, kind: UnsupportedByterangeKind) {
        val settingsManager = garlenexPlayer.settingsManager
        val activeEngine = garlenexPlayer.activeEngine
        val skipReason = byterangeRouteSkipReason(
            byterangeRouteEnabled(),
            activeEngine,
            settingsManager.enginePreference.value,
            kind,
        )
        if (skipReason != null) {
            logger.i {
                "GarlenexPlayer event=byterange_route kind=${kind.token} engine=${activeEngine.name.lowercase()} " +
                    "skip=$skipReason player=${hashCode()}"
            }
            return
        }
        val outcome = runStartupCutRestart(
            startupCutRestart,
            gateway,
            playbackGateway,
            firstFrameRenderedState.value,
            playTakeoverGate,
            ::closePlaybackGateway,
            ::resetForGatewayRestart,
        ) { kernelUri, option ->
            requestStartPositionMs = option.startPosition.coerceAtLeast(0L)
            // Stays null when no source has been started yet.
            byterangeRouted = lastStartedSourceUri?.let { it to kind }
            // The engine preference is set and pinned before play so this restart runs on media3.
            settingsManager.setEnginePreference(EngineType.MEDIA3)
            enginePinnedBySource = true
            garlenexPlayer.play(kernelUri, option)
        }
        logger.i {
            "GarlenexPlayer event=byterange_route kind=${kind.token} engine=media3 at=restart " +
                "outcome=${outcome.reason} player=${hashCode()}"
        }
    }

    private fun sampleGlTexFail() {
        // The trace is read through the release gate; a null result adds no sample.
        val trace = kernelReleaseGate.read { garlenexPlayer.dumpTraceJson() }
        if (trace != null) {
            glStallTracker.onTraceSample(trace)
        }
    }

    private fun scheduleFirstFramePresentCheck() {
        val epoch = firstFramePresentGate.epoch
        staleDrainHandler.postDelayed({
            // The epoch is captured at post time; if it has moved on by the 1500 ms mark, this
            // check belongs to an older attempt and stays silent.
            if (firstFramePresentGate.epoch == epoch) {
                val summary = firstFramePresentGate.notPresentedSummary()
                if (summary != null) {
                    logger.w {
                        "GarlenexPlayer event=first_frame_present_slow player=${hashCode()} " +
                            "waited_ms=1500 $summary direct_face=$directFaceAttached"
                    }
                }
            }
        }, 1500L)
    }

    private fun scheduleSeekLandingHoldTimeout(holdEpoch: Int) {
        seekAtStartReseekHandler.postDelayed({
            // The timeout only logs when the hold for this epoch was actually released here.
            if (firstFramePresentGate.releaseSeekLandingHold(holdEpoch)) {
                logger.w { "GarlenexPlayer event=seek_landing_hold_release reason=timeout waited_ms=2500" }
            }
        }, 2500L)
    }

    internal fun scheduleUpstreamSilentGiveUp() {
        // A null delay from the watch means no give-up is scheduled at all.
        val delayMs = firstFrameNetSlowWatch.silentGiveUpDelayMs() ?: return
        val rootGateway = sessionRootGateway
        // Only one give-up job is pending at a time; rescheduling cancels the earlier one before
        // its delay ends.
        upstreamSilentGiveUpJob?.cancel()
        upstreamSilentGiveUpJob = backgroundScope.launch(Dispatchers.Main) {
            delay(delayMs)
            // The give-up job checks that the session root gateway is still the one captured at
            // scheduling time, so a delayed close never hits a gateway from a newer session.
            if (sessionRootGateway !== rootGateway) return@launch
            rootGateway?.close()
        }
    }

    // 画质无缝切换：为新 uri 取或建 gateway，旧 gateway 退役保留
    private fun seamlessSwitchUri(sourceUri: String, warmPositionMs: Long): String {
        val gatewayFactory = sessionGatewayFactory
        // Without a session factory, or for a uri the gateway does not handle, the source uri is
        // played as is.
        if (gatewayFactory == null || !usesPlaybackGateway(sourceUri)) {
            return sourceUri
        }
        val cancelUpstream = sessionCancelUpstream
        // Lookup order is retired gateway, then prepared gateway, then a new one; if building
        // fails, the original uri is played instead.
        val gateway = takeRetiredSwitchGateway(sourceUri)
            ?: takePreparedSwitchGateway(sourceUri)
            ?: runCatching {
                newPlaybackGateway(
                    sourceUri,
                    gatewayFactory,
                    { thread -> if (thread != null) cancelUpstream(thread) },
                    sessionPrefetchFactory,
                    sessionLateKeySource,
                )
            }.getOrElse { e ->
                logger.w { "quality switch gateway failed, using original uri: ${e.message}" }
                return sourceUri
            }
        // Gateways retired by the previous switch are closed now, except the session root, which
        // is still held through sessionRootGateway; so at most one older quality is kept alive.
        retiredSwitchGateways.filter { it !== sessionRootGateway }.forEach { it.close() }
        retiredSwitchGateways.clear()
        // When the reused gateway is already the current one, it must not be retired or it would
        // be closed on the next switch.
        val previous = playbackGateway?.takeIf { it !== gateway }
        if (previous != null) {
            previous.retireRangePrefetch()
            retiredSwitchGateways.add(previous)
        }
        playbackGateway = gateway
        // A negative warm position means the caller does not want the new gateway pre-warmed.
        if (warmPositionMs >= 0L) {
            gateway.warmAt(warmPositionMs, timeoutMs = 6000L)
        }
        return gateway.playbackUri
    }

    internal fun sessionGateways(): List<GarlenexPlaybackGateway> =
        (listOfNotNull(playbackGateway, sessionRootGateway) + retiredSwitchGateways).distinct()

    internal fun setRenderPathFromKernel(path: RenderPath, reason: String) {
        // A null next path means the kernel report does not change the render path.
        val nextPath = RenderPathFollow.onKernelPath(directOutRenderPath, path, reason) ?: return
        updateRenderPathOnly(nextPath, "kernel_${path.code}")
    }

    private fun shouldForceMedia3ForUhd(uri: String): Boolean =
        debugEngineOverride() == null && forceMedia3ForUhd() && UhdSourceRegistry.isUhd(uri)

    /**
     * Returns true when the caller should skip op because a dead gateway is being held.
     */
    private fun skipOnDeadGateway(op: String): Boolean {
        if (!deadGatewayHeld) {
            return false
        }
        logger.i { "GarlenexPlayer event=gateway_dead_skip op=$op player=${hashCode()}" }
        return true
    }
}
