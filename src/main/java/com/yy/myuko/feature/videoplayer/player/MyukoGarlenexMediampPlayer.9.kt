package com.yy.myuko.feature.videoplayer.player

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.annotation.OptIn
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DataSource
import com.yy.myuko.feature.videoplayer.prefetch.MediaCacheScope
import com.garlenex.player.GarlenexPlayer
import com.garlenex.player.engine.EngineType
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import org.tallator.mediamp.AbstractMediampPlayer
import org.tallator.mediamp.source.MediaData

@OptIn(UnstableApi::class)
class MyukoGarlenexMediampPlayer(
    internal val garlenexPlayer: GarlenexPlayer,
    private val narrowbandGuard: () -> Boolean,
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

    @Volatile
    private var engineActive = false

    @Volatile
    private var engineLoading = false

    @Volatile
    private var hostBackground = false

    internal var playbackGateway: GarlenexPlaybackGateway? = null

    private var preparedSwitchGateway: PreparedSwitchGateway? = null

    @Volatile
    private var sampledBufferAheadMs: Long? = null

    private var sessionGatewayFactory: DataSource.Factory? = null
    private var sessionLateKeySource: GarlenexPlaybackGateway.LateKeySource? = null
    private var sessionPrefetchFactory: DataSource.Factory? = null
    private var softDecodeDecisionAtMs = 0L
    private var sessionCancelUpstream: (Thread) -> Unit = {}
    internal val fallbackGuard = EngineFallbackGuard()
    internal val playbackCacheScope = AtomicReference<MediaCacheScope?>(null)
    internal val keepSourceUri = AtomicReference<String?>(null)
    private val fallbackPinTracker = EngineFallbackPinTracker<EngineType>()
    internal val firstFrameRenderedState = MutableStateFlow(false)

    private val firstFrameNetSlowWatch = FirstFrameNetSlowWatch(
        isRenderedNow = { firstFrameRenderedState.value },
        scope = backgroundScope,
    )
    internal val fallbackReportTracker = EngineFallbackReportTracker()
    /**
     * Bound to the main looper, so the delayed discard of a prepared gateway runs on the main
     * thread.
     */
    private val staleDrainHandler = Handler(Looper.getMainLooper())
    private val directOutHandover = DirectOutHandoverGuard(
        isFinished={isFinishedForDirectOut()},
        emitFallback={onKernelWithdrew(it)},
        isForegroundDrawHot={hasActiveForegroundMount()},
    )

    @Volatile
    private var tailPrefetchPhase: TailPrefetchPhase? = null
    private val segmentStallFlow = MutableSharedFlow<SegmentStall>(extraBufferCapacity = 8)

    class PreparedSwitchGateway(
        val url: String,
        val gateway: GarlenexPlaybackGateway,
        val atElapsedMs: Long,
    )

    class GarlenexData(
        mediaData: MediaData,
        releaseResource: () -> Unit,
        val play: suspend () -> Unit,
    ) : AbstractMediampPlayer.Data(mediaData, releaseResource)

    internal fun noteMaoCacheKeepLeave(scope: MediaCacheScope? = null) {
        val current = playbackCacheScope.get() ?: return
        // 同一集内的切换不算离开
        if (scope != null && current.episodeKey == scope.episodeKey) {
            return
        }
        // A null scope always records a leave. A scope from another episode also records one.
        MaoCacheKeep.noteLeave(current, keepSourceUri.get(), currentPositionMillis.value)
    }

    /**
     * Returns null when no session factory is set, when the URL is not eligible for the kernel
     * gateway, or when building the gateway throws. In every one of those cases, no prepared
     * gateway is kept.
     */
    private fun obtainPreparedSwitchGateway(url: String): GarlenexPlaybackGateway? {
        val sessionGatewayFactory = sessionGatewayFactory ?: return null
        if (usesPlaybackGateway(url) && GarlenexPlaybackGateway.isKernelSafeUri(url)) {
            // One timestamp serves both to age the cached gateway and to stamp a newly built one.
            val elapsedRealtime = SystemClock.elapsedRealtime()
            // 复用近期为同一 URL 预建的 gateway
            val prepared = preparedSwitchGateway
            if (prepared != null &&
                preparedSwitchGatewayReusable(prepared.url, url, elapsedRealtime - prepared.atElapsedMs)
            ) {
                return prepared.gateway
            }
            // Any other prepared gateway is released before a new one replaces it, so at most one
            // is held.
            discardPreparedSwitchGateway()
            // Capture the current canceller so that reassigning the session field later does not
            // change what this gateway calls.
            val sessionCancelUpstream = sessionCancelUpstream
            runCatching {
                newPlaybackGateway(
                    url,
                    sessionGatewayFactory,
                    { thread: Thread? ->
                        if (thread != null) {
                            sessionCancelUpstream(thread)
                        }
                    },
                    sessionPrefetchFactory,
                    sessionLateKeySource,
                )
            }.fold(
                onSuccess = { gateway ->
                    val newPrepared = PreparedSwitchGateway(url, gateway, elapsedRealtime)
                    preparedSwitchGateway = newPrepared
                    // 10 秒内未被取用则丢弃预建的 gateway
                    staleDrainHandler.postDelayed({
                        // Compare by identity so an older timer cannot discard a gateway prepared
                        // after it; only the one this timer was posted for is dropped.
                        if (preparedSwitchGateway === newPrepared) {
                            discardPreparedSwitchGateway()
                        }
                    }, 10000L)
                    return gateway
                },
                onFailure = { e ->
                    Logger.w { "quality timeline prepare gateway failed: " + e.message }
                },
            )
        }
        return null
    }

    private fun onEngineReadyAfterSwitch(rendered: Boolean) {
        // Ready callbacks from the engine being drained must not move the position or count toward
        // a pin.
        if (fallbackGuard.isDrainingStaleEvents) {
            return
        }
        // Position is restored even without a rendered frame, but only a rendered frame can vote
        // for a pin.
        restorePositionAfterEngineSwitch(rendered)
        if (!rendered) {
            return
        }
        val expiry = sessionFallbackPin.checkExpiry()
        if (expiry != null) {
            onSessionFallbackPinExpired(expiry)
        }
        // 本次渲染前是否已固定回退引擎
        val wasPinned = sessionFallbackPin.current != null
        val vote = fallbackPinTracker.onFallbackEngineRendered() ?: return
        val pinned = vote.pinned
        fallbackReportTracker.onPinVote(vote.votes, pinned != null && !wasPinned)
        if (pinned == null) {
            Logger.i {
                "GarlenexPlayer fallback pin vote " + vote.votes + "/2, not pinned yet: engine=" +
                    vote.candidate.engine + " fallbackReason=" + vote.candidate.reason
            }
        } else {
            Logger.i {
                "GarlenexPlayer fallback engine confirmed, pin for this process: " + pinned.engine +
                    " fallbackReason=" + pinned.reason + " votes=" + vote.votes
            }
            if (!wasPinned) {
                reportFallbackPinEvent("pinned", pinned, "votes=" + vote.votes)
            }
        }
    }

    private fun onHostForcedSoftwareDecodeSet() {
        // Read and clear together, so the decision-to-switch latency is logged at most once. A
        // value of 0 means no decision is pending.
        val decisionAtMs = softDecodeDecisionAtMs
        softDecodeDecisionAtMs = 0L
        if (decisionAtMs > 0L) {
            Logger.i {
                "GarlenexPlayer event=soft_decode_decision_to_switch ms=" +
                    (SystemClock.elapsedRealtime() - decisionAtMs)
            }
        }
        emitSoftwareDecodeSwitch(SoftwareDecodeSwitch(SoftwareDecodeSwitch.Source.HOST_FORCED, "n2_retry"))
    }

    private fun onKernelWithdrew(reason: String?) {
        // After the first counted fallback, later withdrawals are neither counted nor reported.
        if (directFallbackOnce.counted) {
            return
        }
        val count = directFallbackOnce.count(
            DirectOutEligibility.isCountableDirectFallback(
                hasActiveForegroundMount(),
                isFinishedForDirectOut(),
                directOutHandover.inHandover,
            )
        )
        if (directOutHandover.inHandover) {
            Logger.i { "GarlenexPlayer direct_out fallback_not_counted why=handover reason=" + (reason ?: "-") }
        }
        onDirectOutReport("gl", reason, count)
    }

    companion object {
        private val Logger: co.touchlab.kermit.Logger =
            co.touchlab.kermit.Logger.withTag("MyukoGarlenexMediampPlayer")
        /**
         * This lives in the companion, so the pin is shared by every player instance in the
         * process, not held per player.
         */
        private val sessionFallbackPin = EngineFallbackSessionPin<EngineType>()
    }
}
