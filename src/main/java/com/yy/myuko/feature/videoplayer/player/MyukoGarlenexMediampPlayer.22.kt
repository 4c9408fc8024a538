package com.yy.myuko.feature.videoplayer.player

import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.annotation.OptIn
import androidx.annotation.VisibleForTesting
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.ResolvingDataSource
import com.yy.myuko.feature.videoplayer.prefetch.MediaCacheScope
import com.yy.myuko.feature.videoplayer.prefetch.MediaCacheScopeRegistry
import com.garlenex.player.GarlenexError
import com.garlenex.player.GarlenexPlayer
import java.util.concurrent.atomic.AtomicReference
import kotlinx.atomicfu.AtomicLong
import kotlinx.atomicfu.atomic
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import org.tallator.mediamp.AbstractMediampPlayer
import org.tallator.mediamp.PlaybackState
import org.tallator.mediamp.source.MediaData

// This excerpt shows one part of the player class: soft-decode prewarming, error publishing,
// and the resume, refresh and seek entry points. It uses these members declared in other parts:
//   private fun clampedSeekTarget(l: Long): Long
//   private fun closeMaoStallEdge()
//   private fun credentialRefreshUri(s: String): String
//   private fun loadTimelineThroughGateway(gateway: GarlenexPlaybackGateway): List<Double>
//   internal fun performSeek(pendingSeekTargetMs: Long)
//   private fun drainStalePrewarm(prewarm: SoftDecodePrewarm)
//   private fun skipOnDeadGateway(s: String): Boolean
//   private fun syncFallbackReportTimer()
//   internal fun syncFirstFrameStallTimer()
//   private fun syncNoisyPauser()
//   private fun usesPlaybackGateway(s: String): Boolean
//   companion object { val logger: Logger }
//   class SoftDecodePrewarm
//   fun newPlaybackGateway(...)
@OptIn(UnstableApi::class)
class MyukoGarlenexMediampPlayer : AbstractMediampPlayer<MyukoGarlenexMediampPlayer.GarlenexData>(), PlayerAudioTrackAware,
    PlayerErrorKindAware, PlayerErrorDetailsAware,
    PlayerStaleRequestErrorAware,
    PlayerLoadFailureAware, PlaybackSourceRewriter, PlayerCredentialRefreshAware,
    PlayerSeamlessQualitySwitchAware, SingleStartupRoundAware,
    SlowBlockRepeatAware, TailPrefetchPhaseAware, SeekConfirmationPlayer,
    SoftwareDecodeFallbackPlayer,
    StartupSpeedHoldPlayer, SoftwareDecodeSwitchAware, SegmentStallAware {

    /**
     * 软解预热用的源：uri，以及构建数据源工厂与 gate 回调的函数。
     */
    class SoftDecodePrewarmSource(val uri: String, val build: () -> Pair<DataSource.Factory, (Thread) -> Unit>)

    class GarlenexData(
        mediaData: MediaData,
        releaseResource: () -> Unit,
        val play: suspend () -> Unit,
    ) : AbstractMediampPlayer.Data(mediaData, releaseResource)

    @Volatile
    private var accurateSeekMarked: Boolean = false

    @Volatile
    private var requestStartPositionMs: Long = 0L

    @Volatile
    private var seekClampDurationMs: Long = 0L

    @Volatile
    private var startupResumeHintMs: Long = 0L

    /**
     * Wrapped in a lambda so the status is read at each call. The read is guarded by runCatching
     * where it is used.
     */
    private val networkDefinitelyOffline: () -> Boolean = { NetworkStatus.isDefinitelyOffline }

    override val lastErrorKind: MutableStateFlow<PlayerErrorKind?> = MutableStateFlow(null)
    private val publishedErrorRequest = PublishedErrorRequest()
    private val terminalErrorLatch = TerminalErrorLatch()
    private val mutableLastError = MutableStateFlow<GarlenexError?>(null)
    override val lastErrorDetails: MutableStateFlow<PlayerErrorDetails?> = MutableStateFlow(null)
    private val playbackSessionTracker = GarlenexPlaybackSessionTracker()

    private val sourceRewriter = AndroidPlaybackSourceRewriter()

    private val softDecodePrewarmSlot = SoftDecodePrewarmSlot<SoftDecodePrewarm>()
    private var softDecodePrewarmSource: SoftDecodePrewarmSource? = null

    private val fallbackGuard = EngineFallbackGuard()
    private val playbackCacheScope = AtomicReference<MediaCacheScope?>()

    private val firstFrameStallWatch = FirstFrameStallWatch()

    private val fallbackReportTracker = EngineFallbackReportTracker()
    private var softDecodeDecisionAtMs: Long = 0L
    private val staleDrainHandler = Handler(Looper.getMainLooper())

    private val seekRequestGeneration: AtomicLong = atomic(0L)

    private val garlenexPlayer = GarlenexPlayer()

    private var playbackGateway: GarlenexPlaybackGateway? = null

    private var sessionLateKeySource: GarlenexPlaybackGateway.LateKeySource? = null

    private var sessionTailMoovHook: GarlenexPlaybackGateway.TailMoovHook? = null

    /**
     * Combines the startup resume hint with the request start position, using the guard's rule.
     */
    internal fun requestedStartPositionForCoverMs(): Long =
        EngineFallbackGuard.requestedStartPositionMs(startupResumeHintMs, requestStartPositionMs)

    @VisibleForTesting
    internal fun resetSeekClampForNewMedia() {
        seekClampDurationMs = 0L
    }

    private val playTakeoverGate = GarlenexPlayTakeoverGate()

    /**
     * Returns true only when a prewarm was built, offered to the slot and started. Returns false
     * otherwise.
     */
    override fun prewarmSoftwareDecode(positionMs: Long): Boolean {
        val now = SystemClock.elapsedRealtime()
        // The decision time is recorded even when the prewarm is then skipped or fails to build.
        softDecodeDecisionAtMs = now
        val src = softDecodePrewarmSource
        val uri = src?.uri
        val reason = when {
            src == null || uri == null -> "no_source"
            !usesPlaybackGateway(uri) -> "no_gateway"
            !GarlenexPlaybackGateway.canProxy(uri, Uri.parse(uri).scheme) -> "not_proxyable"
            else -> null
        }
        // The null checks repeat what `reason` already covers so that `src` and `uri` are
        // smart-cast to non-null below. Any skip discards whatever prewarm the slot holds.
        if (reason != null || src == null || uri == null) {
            softDecodePrewarmSlot.discard("skip")
            logger.i { "GarlenexPlayer event=soft_decode_prewarm_skip reason=$reason" }
            return false
        }
        val built = runCatching {
            val built = src.build()
            val (baseFactory, gate) = built
            // 主通道数据源工厂：经 rewriter 解析。
            val factory = SwappableDataSourceFactory(ResolvingDataSource.Factory(baseFactory, sourceRewriter))
            // 尾部通道单独一个数据源工厂。
            val tailPool = SwappableDataSourceFactory(ResolvingDataSource.Factory(baseFactory, sourceRewriter))
            val gateway = newPlaybackGateway(
                uri, factory, gate, tailPool,
                sessionLateKeySource, sessionTailMoovHook,
            )
            SoftDecodePrewarm(gateway, baseFactory, gate, factory, tailPool, now)
        }
        // When the build fails, nothing is offered. The slot is discarded and the call reports
        // false.
        val prewarm = built.getOrElse { e ->
            softDecodePrewarmSlot.discard("build_failed")
            logger.w { "GarlenexPlayer event=soft_decode_prewarm_failed error=${e::class.simpleName}" }
            return false
        }
        // The prewarm is offered before warming starts, so the slot already holds it when the
        // gateway begins fetching.
        softDecodePrewarmSlot.offer(uri, prewarm)
        // A negative position is treated as a start from zero. For example, -500 gives warmAt(0,
        // false, 6000), while 42000 gives warmAt(42000, true, 6000).
        val resumeMs = positionMs.coerceAtLeast(0L)
        prewarm.gateway.warmAt(resumeMs, resumeMs > 0L, 6000L)
        // HLS 源：后台经 gateway 拉取分段 timeline，并记录结果与耗时。
        if (isHlsPlaylistUri(uri)) {
            backgroundScope.launch(Dispatchers.IO) {
                // A timeline failure only logs ok=false segments=0. It never changes the return
                // value or the prewarm.
                val manifest = runCatching {
                    loadTimelineThroughGateway(prewarm.gateway)
                }.getOrNull()
                logger.i {
                    "GarlenexPlayer event=soft_decode_prewarm_manifest ok=${manifest != null} " +
                        "segments=${manifest?.size ?: 0} ms=${SystemClock.elapsedRealtime() - now}"
                }
            }
        }
        // 8 秒后交由 staleDrainHandler 处理这次预热。
        staleDrainHandler.postDelayed({ drainStalePrewarm(prewarm) }, 8_000L)
        logger.i { "GarlenexPlayer event=soft_decode_prewarm_start resumeMs=$resumeMs hls=${isHlsPlaylistUri(uri)}" }
        return true
    }

    @VisibleForTesting
    internal fun publishErrorForRequest(raw: GarlenexError, requestPositionMs: Long?, terminal: Boolean) {
        // 确认断网时改写错误；读取网络状态失败按未断网处理。
        val effectiveRaw = networkLostRewrite(
            raw,
            runCatching { networkDefinitelyOffline() }.getOrDefault(false),
        )
        // Compared by identity: a different instance means the offline rewrite replaced the raw
        // error.
        if (effectiveRaw !== raw) {
            logger.w { "GarlenexPlayer event=net_lost_rewrite from=${raw.code} to=${effectiveRaw.code} message=${raw.message}" }
        }
        publishedErrorRequest.onPublished(requestPositionMs, terminal)
        // The latch receives the rewritten code, not the engine's original code.
        terminalErrorLatch.onErrorPublished(effectiveRaw.code, terminal)
        // The kind comes from the rewritten error, so a confirmed offline state changes the
        // reported kind as well.
        lastErrorKind.value = effectiveRaw.toPlayerErrorKind(playbackGateway?.upstreamUnreachableAgoMs)
        mutableLastError.value = effectiveRaw
        // 解码失败（排除解码器创建失败）时为本次播放的媒体缓存换代。
        if (
            lastErrorKind.value == PlayerErrorKind.Decode &&
            !isDecoderCreateFailure(effectiveRaw.message)
        ) {
            playbackCacheScope.get()?.let { scope ->
                val bumpedGeneration = MediaCacheScopeRegistry.bumpGeneration(scope)
                logger.i {
                    "GarlenexPlayer media_cache_generation_bump " +
                        "gen=$bumpedGeneration player=${hashCode()}"
                }
            }
        }
        // 由错误码与消息推断凭证被拒时的 HTTP 状态码。
        val credentialRejectionStatus = credentialRejectionStatusOf(effectiveRaw.code, effectiveRaw.message)
        // A failure recorded by the session tracker takes precedence. The fallback marks the
        // resource as Segment only when a credential rejection status could be derived.
        val details = playbackSessionTracker.currentFailure()?.toPlayerErrorDetails()
            ?: PlayerErrorDetails(
                failedResourceKind = if (credentialRejectionStatus != null) {
                    PlayerFailedResourceKind.Segment
                } else {
                    PlayerFailedResourceKind.Other
                },
            )
        // An HTTP status from the tracked failure wins over the one inferred from the error code
        // and message.
        lastErrorDetails.value = details.copy(
            "ZQ_${effectiveRaw.code}",
            effectiveRaw.message,
            details.httpStatusCode ?: credentialRejectionStatus,
        )
        // ERROR is set only after the kind, the error and the details have been published, so
        // anything reacting to the state change reads this error's values.
        playbackState.value = PlaybackState.ERROR
        syncNoisyPauser()
        playTakeoverGate.onError()
        fallbackReportTracker.onError()
        syncFallbackReportTimer()
        logger.e { "GarlenexPlayer error: code=${effectiveRaw.code} message=${effectiveRaw.message} kind=${lastErrorKind.value}" }
    }

    override fun refreshSource(mediaUrl: String) {
        // 刷新后的 URI 不能安全交给引擎时，放弃这次换源。
        if (mediaUrl.isBlank()) return
        val refreshed = credentialRefreshUri(mediaUrl)
        if (!GarlenexPlaybackGateway.isKernelSafeUri(refreshed)) {
            // Only the length is logged, so the URL itself stays out of the log.
            logger.w { "credential refresh uri is not safe for engine, skipped: length=${mediaUrl.length}" }
            return
        }
        garlenexPlayer.refreshSource(refreshed)
    }

    override fun resume() {
        if (playbackState.value == PlaybackState.FINISHED) return // 已播完：不重启引擎
        if (skipOnDeadGateway("resume")) return
        // The published-error request is told about the resume before the engine resumes.
        publishedErrorRequest.onResumeRequested()
        garlenexPlayer.resume()
    }

    override fun seekTo(positionMillis: Long) {
        // The dead-gateway check runs before any state changes, so a skipped seek leaves the
        // accurate-seek mark, the seek generation and the stall watches untouched.
        if (skipOnDeadGateway("seek")) return
        val target = clampedSeekTarget(positionMillis)
        accurateSeekMarked = false
        // Every accepted seek advances the generation, even when the clamped target equals the
        // previous one.
        seekRequestGeneration.incrementAndGet()
        // 显式 seek 重置 fallback 守卫。
        fallbackGuard.onExplicitSeek()
        // seek 到新位置：首帧停滞观测重新计起。
        firstFrameStallWatch.onSeek()
        syncFirstFrameStallTimer()
        // 显式 seek 关闭当前卡顿区间。
        closeMaoStallEdge()
        // The recovery open budget is re-armed before the seek is issued.
        playbackGateway?.armRecoveryOpenBudget()
        performSeek(target)
    }
}
