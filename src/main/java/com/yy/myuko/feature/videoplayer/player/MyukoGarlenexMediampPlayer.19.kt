package com.yy.myuko.feature.videoplayer.player

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.annotation.OptIn
import androidx.annotation.VisibleForTesting
import androidx.media3.common.util.UnstableApi
import co.touchlab.kermit.Logger
import com.yy.myuko.feature.videoplayer.prefetch.MediaCacheScopeRegistry
import com.yy.myuko.feature.videoplayer.prefetch.PlaybackCacheBinding
import com.garlenex.player.PlayState
import com.garlenex.player.GarlenexError
import com.garlenex.player.GarlenexPlayer
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import org.tallator.mediamp.AbstractMediampPlayer
import org.tallator.mediamp.PlaybackState
import org.tallator.mediamp.features.PlayerFeatures
import org.tallator.mediamp.source.MediaData

@OptIn(UnstableApi::class)
class MyukoGarlenexMediampPlayer(
    @Volatile internal var kernelGlHook: (() -> Unit)?,
    val context: Context,
    private val directOutWatchdogMs: () -> Long,
    private val sourceRenewalInFlight: MutableStateFlow<Boolean> = MutableStateFlow(false),
    private val glPauseEnabled: () -> Boolean = { false },
    private val softDecodePrewarmSlot: SoftDecodePrewarmSlot<SoftDecodePrewarm>,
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

    // Set together by armSingleStartupRound.
    internal var singleStartupRoundUri: String? = null
    private var singleStartupRoundStallCapMs: Long? = null
    private var singleStartupRoundPinRendered = false

    private var slowBlockRepeatCheck: SlowBlockRepeatCheck? = null
    private var slowStartHostCheck: SlowStartHostCheck? = null
    private val sessionFailedHosts = mutableSetOf<String>()
    private var lastStartedSourceUri: String? = null
    private var forceSoftwareDecodeNextPlay = false
    private var deadGatewayHeld = false
    internal var directFaceAttached = false
        private set

    internal var firstFrameStallJob: Job? = null
    internal var playbackGateway: GarlenexPlaybackGateway? = null
    internal var sessionRootGateway: GarlenexPlaybackGateway? = null

    // Volatile because close and direct-out checks may run on different threads, as the
    // off-main-thread close path shows.
    @Volatile private var releasingForDirectOut = false
    @Volatile private var fullyConstructed = false

    private val mutableStaleRequestErrors: MutableSharedFlow<StaleRequestError>
    internal val firstFrameRenderedState: MutableStateFlow<Boolean>
    private val maoStallEdge: MaoStallEdge
    private val firstFramePresentGate: FirstFramePresentGate
    internal val audioTrackController: AudioTrackController
    internal val kernelReleaseGate: KernelReleaseGate
    internal val garlenexPlayer: GarlenexPlayer
    private val startupSpeedHold: StartupSpeedHold
    private val softwareDecodeSwitchRelay: SoftwareDecodeSwitchRelay
    private val segmentStallFlow: MutableSharedFlow<SegmentStall>
    internal val accurateSeekReasonLatch: AccurateSeekReasonLatch
    internal val playbackCacheBindings: ConcurrentHashMap.KeySetView<PlaybackCacheBinding, Boolean>

    override fun markNextSeekAsQualitySwitch() {
        val call = markSeekReasonCall
        if (call == null) {
            Logger.w { "GarlenexPlayer markNextSeekReason unavailable, quality switch seek not marked" }
            return
        }
        // accurateSeekMarked and the latch change only when the reflective call succeeds. A
        // failure leaves the next seek unmarked.
        runCatching { call(garlenexPlayer) }
            .onSuccess {
                accurateSeekMarked = true
                accurateSeekReasonLatch.onMarked()
                Logger.i { "GarlenexPlayer markNextSeekReason QUALITY_SWITCH" }
            }
            .onFailure {
                Logger.w { "markNextSeekReason failed: ${it::class.simpleName}" }
            }
    }

    override fun forceSoftwareDecodeOnNextPlay() { forceSoftwareDecodeNextPlay = true }

    // 下一次 seek 已被标记为换档寻址
    @Volatile private var accurateSeekMarked = false

    @Volatile private var directOutEligibleNow: Boolean? = null
    // Created on first use with the application context, so the store does not hold the context
    // passed to the player.
    internal val directOutHealth: DirectOutHealthStore by kotlin.lazy {
        DirectOutHealthStore(DirectOutHealthStore.prefsFacade(context.applicationContext))
    }

    internal val firstFrameStallWatch: FirstFrameStallWatch

    override val features: PlayerFeatures
    override val audioTrackMenu: StateFlow<AudioTrackMenu>
        get() = audioTrackController.menu

    override val currentPlaybackState: PlaybackState
        get() = playbackState.value

    val impl: GarlenexPlayer
        get() = garlenexPlayer

    override val segmentStalls: SharedFlow<SegmentStall>
        get() = segmentStallFlow

    override val softwareDecodeSwitches: SharedFlow<SoftwareDecodeSwitch>
        get() = softwareDecodeSwitchRelay.switches

    override val staleRequestErrors: SharedFlow<StaleRequestError>
        get() = mutableStaleRequestErrors

    internal val awaitingHostFrameDraw: StateFlow<Boolean>
        get() = firstFramePresentGate.awaitingHostDraw

    override fun consumeSoftwareDecodeSwitch(switch: SoftwareDecodeSwitch) {
        softwareDecodeSwitchRelay.consume(switch)
    }

    override fun armSingleStartupRound(
        sourceUri: String,
        singleStartupRoundStallCapMs: Long?,
        singleStartupRoundPinRendered: Boolean,
    ) {
        singleStartupRoundUri = sourceUri
        this.singleStartupRoundStallCapMs = singleStartupRoundStallCapMs
        this.singleStartupRoundPinRendered = singleStartupRoundPinRendered
    }

    override fun armSlowBlockRepeatCheck(sourceUri: String, priorMarks: List<SlowBlockMark>) {
        // Copies priorMarks so later changes to the caller's list do not affect this check.
        slowBlockRepeatCheck = SlowBlockRepeatCheck(sourceUri, priorMarks.toList())
    }

    override fun armSlowStartHostCheck(sourceUri: String) {
        // Takes a snapshot of the failed hosts and the last started URI as they are at arming
        // time.
        slowStartHostCheck =
            SlowStartHostCheck(
                sourceUri = sourceUri,
                sessionFailedHosts = sessionFailedHosts.toSet(),
                lastStartedSourceUri = lastStartedSourceUri,
            )
    }

    override fun beginSourceRenewal() {
        playbackGateway?.beginSourceRenewal()
        // Cleared at the start so a result from an earlier renewal is not read while this one is
        // in flight.
        lastSourceRenewalRenewed = false
        sourceRenewalInFlight.value = true
    }

    override fun endSourceRenewal(lastSourceRenewalRenewed: Boolean) {
        playbackGateway?.endSourceRenewal(lastSourceRenewalRenewed)
        this.lastSourceRenewalRenewed = lastSourceRenewalRenewed
        sourceRenewalInFlight.value = false
    }

    /** 最近一次续签结束时是否已换上新源。 */
    @Volatile private var lastSourceRenewalRenewed: Boolean = false

    // 实时前向缓冲读数超过 2.5s 未更新即视为过期
    override fun bufferAheadMs(): Long? {
        // Returns null until at least one live reading has arrived.
        val live = lastLiveBufferAheadMs ?: return null
        // For example, a reading taken at uptime 10_000 and checked at 12_600 is 2_600 ms old and
        // yields null. Uptime does not advance in deep sleep.
        if (SystemClock.uptimeMillis() - lastLiveBufferAheadAtMs > 2_500L) return null
        return vetoBufferAheadMs(live, lastEstimatedBufferAheadMs)
    }

    override fun canForceSoftwareDecode(): Boolean {
        val invoke = canForceSoftwareDecodeCall ?: return false
        // The cast sits inside runCatching, so a non-Boolean result also falls back to false.
        return runCatching { invoke(garlenexPlayer) as Boolean }
            .onFailure {
                Logger.w { "GarlenexPlayer canForceSoftwareDecode failed: ${it::class.simpleName}" }
            }.getOrDefault(false)
    }

    override fun closeImpl() {
        // A partly built player has no initialised kernel or gates to release, so close does
        // nothing.
        if (!fullyConstructed) {
            Logger.w { "closeImpl on half-constructed player, skip" }
            return
        }
        if (directOutHandover.inHandover) {
            Logger.i { "GarlenexPlayer direct_out handover_unverified at=close" }
        }
        // Failures here are swallowed so cache bookkeeping can never block the kernel release
        // below.
        runCatching {
            noteMaoCacheKeepLeave()
            MaoCacheKeep.playing(null)
        }
        runCatching { softDecodePrewarmSlot.discard("close") }
        // 逐层 finally：前一步抛出时内核释放、网络监听停止与缓存绑定释放仍然执行
        try {
            refreshLastFrameStats()
            closeHostState()
        } finally {
            try {
                kernelReleaseGate.release { garlenexPlayer.release() }
                // Set only after kernelReleaseGate.release returns normally. If the release
                // throws, this line is skipped while the inner finally still runs.
                releasingForDirectOut = true
            } finally {
                // stopOnMain returns false when called off the main thread. In that case the
                // monitor stop is posted to the main looper rather than run here, and its result
                // callback is ignored.
                if (!KernelNetworkMonitorReleaser.stopOnMain(
                        Handler(Looper.getMainLooper()),
                        { garlenexPlayer.stopNetworkMonitor() },
                        { _ -> },
                    )
                ) {
                    Logger.w {
                        "closeImpl off main thread=${Thread.currentThread().name}, network monitor stop posted to main"
                    }
                }
                // Copies the set first, so the loop walks a fixed group of bindings even if
                // releasing one removes it from playbackCacheBindings.
                for (binding in playbackCacheBindings.toList()) {
                    releasePlaybackCacheBinding(binding)
                }
            }
        }
    }

    internal fun countDirectFallback(): Int =
        directFallbackOnce.count(
            DirectOutEligibility.isCountableDirectFallback(
                hasActiveForegroundMount(),
                isFinishedForDirectOut(),
                directOutHandover.inHandover,
            ),
        )

    internal fun coverMediaKey(): String {
        // Read once so both arguments use the same URI.
        val lastStartedSourceUri = this.lastStartedSourceUri
        return coverMediaKeyOf(lastStartedSourceUri, MediaCacheScopeRegistry.scopeFor(lastStartedSourceUri))
    }

    // Returns null when there is no gateway, the gateway does not serve mediaUrl, or it reports no
    // segments. Milliseconds become seconds, e.g. 4000 -> 4.0.
    override fun currentSegmentDurationsSec(mediaUrl: String): List<Double>? =
        playbackGateway
            ?.takeIf { it.servesSource(mediaUrl) }
            ?.mediaSegmentDurationsMs()
            ?.takeIf { it.isNotEmpty() }
            ?.map { it / 1000.0 }

    override fun currentSlowBlocks(): List<SlowBlockMark> =
        sessionRootGateway?.slowBlocks() ?: emptyList()

    internal fun directOutWatchdogMs(): Long = directOutWatchdogMs.invoke()

    @VisibleForTesting
    internal fun failOnDeadGateway(error: GarlenexError, tag: String) {
        // Stops the first-frame stall timer and marks it fired first, so it cannot report a second
        // failure for this dead gateway.
        firstFrameStallJob?.cancel()
        firstFrameStallJob = null
        firstFrameStallWatch.markFired()
        cancelErrorHold()
        deadGatewayHeld = true
        // The gateway is closed before the kernel stops. The ERROR state is then set before
        // publishError, so listeners see ERROR when the error arrives.
        closePlaybackGateway()
        garlenexPlayer.stop()
        updateBufferingState(PlayState.ERROR)
        Logger.w {
            "GarlenexPlayer event=gateway_dead_stop tag=$tag engine=${garlenexPlayer.activeEngine} player=${hashCode()}"
        }
        publishError(error, true)
    }

    internal fun firstFramePresentedOnce(): Boolean = firstFramePresentGate.presentedOnce

    override fun holdStartupSpeedOnNextPlay() {
        startupSpeedHold.armNextPlay()
    }

    // Has side effects: it records directOutEligibleNow and reports the default render mode. It
    // returns true only when the decision carries no reason; otherwise it reports a "gl" fallback.
    internal fun isDirectOutAllowed(): Boolean {
        val decision = decideDirectOut()
        directOutEligibleNow = decision.defaultEligible
        RenderModeStore.reportDefault(
            if (decision.defaultEligible) RenderMode.DIRECT else RenderMode.GL,
            decision.defaultByRemote,
            decision.forcedGl,
            Build.VERSION.SDK_INT < 27,
        )
        val reason = decision.reason ?: return true
        onDirectOutReport("gl", reason)
        return false
    }

    // Any exception from the provider counts as disabled.
    internal fun isGlPauseEnabled(): Boolean = runCatching { glPauseEnabled() }.getOrDefault(false)

    internal fun isPausedForDirectOut(): Boolean = playbackState.value == PlaybackState.PAUSED

    internal fun isPlayingForDirectOut(): Boolean = playbackState.value == PlaybackState.PLAYING

    internal fun isReleasingForDirectOut(): Boolean = releasingForDirectOut

    // True only before the first frame, and only while the state is none of PLAYING, PAUSED or
    // PAUSED_BUFFERING.
    internal fun isStoppedForCoverHandoff(): Boolean {
        if (firstFrameRenderedState.value) return false
        val value = playbackState.value
        return value != PlaybackState.PLAYING &&
            value != PlaybackState.PAUSED &&
            value != PlaybackState.PAUSED_BUFFERING
    }

    internal fun logDirectOutUnverified(reason: String) {
        Logger.i {
            "GarlenexPlayer direct_out path=direct reason=$reason fails=- model=${Build.MODEL} soc=${directOutSocLabel ?: "-"} sdk=${Build.VERSION.SDK_INT} tier=${engineTierLabel()}"
        }
    }

    internal fun noteOutputSurfaceChanged() {
        maoStallEdge.onOutputSurfaceChanged(SystemClock.elapsedRealtime())
    }

    internal fun onDirectOutHealthy() {
        directOutHealth.onHealthy()
        directOutHandover.onDirectHealthy()
    }

    private val directOutHandover: DirectOutHandoverGuard

    @Volatile private var lastEstimatedBufferAheadMs: Long? = null

    @Volatile private var lastLiveBufferAheadMs: Long? = null
    @Volatile private var lastLiveBufferAheadAtMs: Long = 0L

}
