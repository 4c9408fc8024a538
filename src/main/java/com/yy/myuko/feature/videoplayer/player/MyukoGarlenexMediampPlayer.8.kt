package com.yy.myuko.feature.videoplayer.player

import android.os.Looper
import androidx.annotation.OptIn
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DataSource
import com.yy.myuko.feature.videoplayer.data.MaoBufferEstimate
import com.yy.myuko.feature.videoplayer.data.MaoBufferEstimateSource
import com.yy.myuko.feature.videoplayer.data.Mp4LocalRate
import com.yy.myuko.feature.videoplayer.data.estimateMp4AheadMs
import com.yy.myuko.feature.videoplayer.prefetch.MediaCacheScopeRegistry
import com.garlenex.player.PlayState
import com.garlenex.player.GarlenexPlayer
import com.garlenex.player.engine.EngineType
import java.io.IOException
import kotlin.jvm.internal.Ref
import kotlinx.atomicfu.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import org.tallator.mediamp.AbstractMediampPlayer
import org.tallator.mediamp.source.MediaData

@OptIn(UnstableApi::class)
class MyukoGarlenexMediampPlayer(
    testVideoData: TestVideoData? = null,
) : AbstractMediampPlayer<MyukoGarlenexMediampPlayer.GarlenexData>(), PlayerAudioTrackAware, PlayerErrorKindAware,
    PlayerErrorDetailsAware, PlayerStaleRequestErrorAware, PlayerLoadFailureAware, PlaybackSourceRewriter,
    PlayerCredentialRefreshAware, PlayerSeamlessQualitySwitchAware, SingleStartupRoundAware, SlowBlockRepeatAware,
    TailPrefetchPhaseAware, SeekConfirmationPlayer, SoftwareDecodeFallbackPlayer, StartupSpeedHoldPlayer,
    SoftwareDecodeSwitchAware, SegmentStallAware {
    private var debugKernelRetryInject: DebugKernelRetryInject? = null

    @Volatile
    private var declaredBitrateBps: Long? = null

    @Volatile
    private var earlyResumeSeek: EarlyResumeSeek? = null

    @Volatile
    private var earlyResumeSeekAccurate: Boolean = false

    /**
     * Null disables early resume seeking.
     */
    @Volatile
    private var earlyResumeSeekAllowed: ((Long) -> Boolean)? = null

    @Volatile
    private var kernelPreparedForPlay: Boolean = false

    private var lastBufferEstimateFromMp4: Boolean = false
    private var lastBufferEstimateMs: Long? = null
    private var lastBufferTableTag: String? = null
    private var playbackGateway: GarlenexPlaybackGateway? = null

    @Volatile
    private var startupResumeHintMs: Long = 0L

    private val segmentStallThresholds: () -> SegmentStallThresholds

    /**
     * -1 until a play records the seek generation.
     */
    @Volatile
    private var seekGenerationAtPlay: Long = -1L

    private val fallbackGuard: EngineFallbackGuard
    private val firstFrameRenderedState: MutableStateFlow<Boolean>
    private val firstFramePresentGate: FirstFramePresentGate
    private val seekRequestGeneration: AtomicLong
    private val garlenexPlayer: GarlenexPlayer
    private val networkDiagnostics: ExoPlayerNetworkDiagnostics
    private val playbackSpeed: GarlenexPlaybackSpeed
    private val garlenexListener: MediaSourcePlayer.Listener
    private val mp4LocalRate: Mp4LocalRate
    private val maoBufferEstimateSource: MaoBufferEstimateSource
    private val accurateSeekReasonLatch: AccurateSeekReasonLatch

    /**
     * landed is volatile so a flip is seen across threads.
     */
    class EarlyResumeSeek(
        val targetMs: Long,
        val generation: Long,
        val accurate: Boolean,
    ) {
        @Volatile
        var landed: Boolean = false
    }

    class GarlenexData(
        mediaData: MediaData,
        releaseResource: () -> Unit,
        val play: suspend () -> Unit,
    ) : AbstractMediampPlayer.Data(mediaData, releaseResource)

    /**
     * Estimates how far buffered data reaches ahead of the playhead from the gateway's
     * HLS snapshot, or its MP4 snapshot when no HLS snapshot exists. Any other input
     * resets the estimate state and yields null.
     */
    private fun maoBufferEstimateNow(reportedBufferMs: Long?): Long? {
        /**
         * Cleared first so every return except a successful MP4 estimate leaves it false.
         */
        lastBufferEstimateFromMp4 = false
        /**
         * An estimate is made only when the reported buffer is present but zero or negative. A
         * null or positive report falls through and resets all estimate state.
         */
        if (reportedBufferMs != null && reportedBufferMs <= 0L) {
            val currentPosition = garlenexPlayer.currentPosition
            val hlsSnapshot = playbackGateway?.hlsBufferSnapshot()
            if (hlsSnapshot != null) {
                // Clearing the MP4 rate here means a later fallback to MP4 starts its rate from
                // scratch rather than across an HLS gap.
                mp4LocalRate.reset()
                val estimate = MaoBufferEstimate.estimateAheadMs(currentPosition, hlsSnapshot.segments)
                lastBufferEstimateMs = estimate
                lastBufferTableTag = hlsSnapshot.tableTag
                return maoBufferEstimateSource.tick(hlsSnapshot.epoch, estimate)
            }
            val mp4Snapshot = playbackGateway?.mp4BufferSnapshot()
            // The rate ticks even without an MP4 snapshot, receiving a null epoch and read head.
            val rate = mp4LocalRate.tick(mp4Snapshot?.epoch, currentPosition, mp4Snapshot?.readHead)
            val estimate = if (mp4Snapshot != null) estimateMp4AheadMs(mp4Snapshot, rate) else null
            lastBufferEstimateMs = estimate
            lastBufferTableTag = mp4Snapshot?.tableTag
            lastBufferEstimateFromMp4 = estimate != null
            return maoBufferEstimateSource.tick(mp4Snapshot?.epoch, estimate)
        }
        maoBufferEstimateSource.reset()
        mp4LocalRate.reset()
        lastBufferEstimateMs = null
        lastBufferTableTag = null
        return null
    }

    private fun maybeEarlyResumeSeek(site: String) {
        // Early seeks run only on the main looper, after the kernel is prepared, at most once
        // while earlyResumeSeek is set, and never while the fallback guard holds or drains stale
        // events.
        if (Looper.myLooper() != Looper.getMainLooper() || !kernelPreparedForPlay || earlyResumeSeek != null ||
            fallbackGuard.isHolding() || fallbackGuard.isDrainingStaleEvents()
        ) {
            return
        }
        val startupResumeHintMs = startupResumeHintMs
        // With no predicate installed, early resume seeking is disabled.
        val earlyResumeSeekAllowed = earlyResumeSeekAllowed ?: return
        val duration = garlenexPlayer.duration
        if (!EarlyResumeSeekPolicy.shouldSeekEarly(
                startupResumeHintMs,
                firstFrameRenderedState.value,
                seekGenerationAtPlay,
                seekRequestGeneration.value,
                duration,
                earlyResumeSeekAllowed,
            )
        ) {
            logger.i {
                "GarlenexPlayer event=early_resume_seek_skip site=$site hint=$startupResumeHintMs durationMs=$duration"
            }
            return
        }
        val clampedSeekTarget = clampedSeekTarget(startupResumeHintMs)
        // An accurate seek only counts when the seek reason could actually be marked on the kernel.
        val accurate = if (earlyResumeSeekAccurate) {
            // Local copy so the null check and the call use the same value.
            val markSeekReasonCall = markSeekReasonCall
            markSeekReasonCall != null && runCatching { markSeekReasonCall(garlenexPlayer) }.isSuccess
        } else {
            false
        }
        if (accurate) {
            accurateSeekReasonLatch.onMarked()
        }
        // Each early seek claims a fresh seek generation, so it differs from seekGenerationAtPlay.
        val seek = EarlyResumeSeek(clampedSeekTarget, seekRequestGeneration.incrementAndGet(), accurate)
        // Stored before seeking so any re-entrant call returns at the guard above.
        earlyResumeSeek = seek
        // -1 means no present hold; a hold is only taken for accurate seeks.
        val hold = if (accurate) firstFramePresentGate.holdForSeekLanding() else -1
        // The landing timeout is scheduled only once a video frame has already rendered.
        if (hold >= 0 && firstFramePresentGate.videoFrameRendered) {
            scheduleSeekLandingHoldTimeout(hold)
        }
        // The watcher and fallback guard are set up before performSeek so the landing and its
        // events are observed.
        watchEarlyResumeSeekLanding(seek, holdToken = hold)
        fallbackGuard.onExplicitSeek()
        logger.i {
            "GarlenexPlayer event=early_resume_seek site=$site target=$clampedSeekTarget durationMs=$duration " +
                "accurate=$accurate hold=${hold >= 0}"
        }
        performSeek(clampedSeekTarget)
    }

    private fun maybeInjectDebugKernelRetry() {
        val inject = debugKernelRetryInject ?: return
        if (!inject.consume(firstFrameRenderedState.value, garlenexPlayer.activeEngine == EngineType.MAO)) {
            return
        }
        logger.w {
            "GarlenexPlayer event=debug_inject_kernel_retry fired code=-9011 left=${inject.left} " +
                "engine=${garlenexPlayer.activeEngine} player=${hashCode()}"
        }
        // Conditions are checked again on main, because the inject may be replaced or the first
        // frame rendered before this runs.
        backgroundScope.launch(Dispatchers.Main) {
            val skipReason = DebugKernelRetryInject.recheckSkipReason(
                debugKernelRetryInject === inject,
                firstFrameRenderedState.value,
                garlenexPlayer.activeEngine == EngineType.MAO,
            )
            if (skipReason != null) {
                logger.d {
                    "GarlenexPlayer event=debug_inject_kernel_retry skipped=$skipReason " +
                        "engine=${garlenexPlayer.activeEngine} player=${this@MyukoGarlenexMediampPlayer.hashCode()}"
                }
                return@launch
            }
            // Replays a kernel prepare cycle through the listener.
            garlenexListener.onStateChanged(PlayState.PREPARING)
            garlenexListener.onStateChanged(PlayState.PREPARED)
        }
    }

    @Throws(IOException::class)
    private fun newPlaybackGateway(
        url: String,
        dataSourceFactory: DataSource.Factory,
        onWorkerThread: (Thread) -> Unit,
        keyDataSourceFactory: DataSource.Factory? = null,
        lateKeySource: GarlenexPlaybackGateway.LateKeySource? = null,
        tailMoovHook: GarlenexPlaybackGateway.TailMoovHook? = null,
    ): GarlenexPlaybackGateway {
        // The constructor's callbacks need the gateway before it exists, so they capture this Ref,
        // which is filled only after construction returns.
        val gatewayRef = Ref.ObjectRef<GarlenexPlaybackGateway>()
        val scope = MediaCacheScopeRegistry.scopeFor(url)
        val config = hlsTrickleConfig()
        val shared = TrickleTrippedHosts.shared
        val rangePrefetch = !debugGatewayRangePrefetchOff()
        val openRetry = !debugGatewayOpenRetryOff()
        val prefetchWorkers = debugPrefetchWorkers()
        // Open errors are posted to the main dispatcher rather than handled on the calling thread.
        // A duration of zero or less reaches the gateway as null, and a failing stall-threshold
        // supplier yields null instead of throwing.
        val gateway = GarlenexPlaybackGateway(
            url,
            dataSourceFactory,
            onWorkerThread,
            { error: IOException ->
                backgroundScope.launch(Dispatchers.Main) { onGatewayOpenError(gatewayRef, error) }
            },
            0L,
            keyDataSourceFactory,
            { playbackSpeed.value },
            { gatewayPositionMs() },
            { gatewayIsPlaying() },
            { gatewayIsBuffering() },
            config,
            shared,
            null,
            rangePrefetch,
            openRetry,
            ::onGatewayRangeFetch,
            ::onGatewayOpenRetry,
            ::onGatewayHostTripped,
            ::onGatewaySegmentLoaded,
            ::onGatewayKeyLoaded,
            ::onGatewayPrefetchStarted,
            ::onGatewayPrefetchFinished,
            ::onGatewayReadTimeout,
            prefetchWorkers,
            lateKeySource,
            null,
            tailMoovHook,
            { gatewayFirstFrameRendered() },
            { gatewaySeekGeneration() },
            { message: String -> onGatewayManifestRejected(gatewayRef, message) },
            { kind: UnsupportedByterangeKind -> onGatewayUnsupportedByterange(gatewayRef, kind) },
            null,
            { gatewayNetworkFast() },
            { mediaProperties.value?.durationMillis?.takeIf { it > 0L } },
            { declaredBitrateBps },
            { runCatching { segmentStallThresholds() }.getOrNull() },
            { gatewayStallBudgetMs() },
            { stall: SegmentStall -> onGatewaySegmentStall(gatewayRef, stall) },
            { host: String, segment: String, reason: String ->
                onGatewaySegmentFailure(gatewayRef, host, segment, reason)
            },
            { host: String, segment: String, reason: String ->
                onGatewaySegmentRetry(gatewayRef, host, segment, reason)
            },
            { host: String, segment: String, reason: String ->
                onGatewaySegmentRecovered(gatewayRef, host, segment, reason)
            },
            { host: String -> onGatewayHostRecovered(gatewayRef, host) },
            0L,
            0,
            { key: String -> cacheKeyInScope(scope, key) },
            { key: String -> isCachedForSource(url, key) },
            { key: String, offset: Long -> readCachedForSource(url, key, offset) },
        )
        // This must be set before any callback reads gatewayRef; a callback that fires during
        // construction still sees it unset.
        gatewayRef.element = gateway
        networkDiagnostics.setKeyUriLookup(gatewayRef.element::lookupKeyUri)
        return gatewayRef.element
    }
}

private fun maoStallEdgeThresholdMs(): Long = MaoStallEdgeSwitch.thresholdMs

private fun qualitySwitchSeekReasonCall() = MyukoGarlenexMediampPlayer.seekReasonCall("QUALITY_SWITCH")

private fun defaultNetworkFast(): Boolean? = MyukoGarlenexMediampPlayer.defaultNetworkFastOrNull()
