package com.yy.myuko.feature.videoplayer.player

import android.content.Context
import android.os.Looper
import android.os.SystemClock
import androidx.annotation.OptIn
import androidx.annotation.VisibleForTesting
import androidx.media3.common.util.UnstableApi
import co.touchlab.kermit.Logger
import com.yy.myuko.core.platform.CrashBreadcrumbs
import com.yy.myuko.feature.videoplayer.prefetch.MediaCacheScope
import com.yy.myuko.feature.videoplayer.prefetch.MediaCacheScopeRegistry
import com.garlenex.player.GarlenexPlayer
import com.garlenex.player.engine.EngineType
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlinx.atomicfu.AtomicLong
import kotlinx.atomicfu.atomic
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import org.tallator.mediamp.AbstractMediampPlayer
import org.tallator.mediamp.PlaybackState
import org.tallator.mediamp.metadata.MediaProperties
import org.tallator.mediamp.source.MediaData

// This file is an excerpt of the class MyukoGarlenexMediampPlayer. It covers its state,
// seek confirmation, source switching, playback stop and start, and position reporting.
// The members below are declared in other parts of the class and are used here:
//   suspend fun awaitSeekConfirmation(positionMillis: Long, seek: EarlyResumeSeek? = null): SeekConfirmationResult
//   fun cancelDebugPreFirstFrameError()
//   fun cancelErrorHold()
//   fun clampedSeekTarget(positionMillis: Long): Long
//   fun closePlaybackGateway()
//   fun hasActiveForegroundMount(): Boolean
//   fun noteMaoCacheKeepLeave(scope: MediaCacheScope? = null)
//   fun reportedPositionMs(positionMillis: Long): Long
//   fun resetEarlyResumeSeek()
//   fun resetSeekClampForNewMedia()
//   fun sampleGlTexFail()
//   fun seamlessSwitchUri(uri: String, positionMillis: Long): String
//   fun shouldForceMedia3ForUhd(uri: String): Boolean
//   fun syncFallbackReportTimer()
//   fun syncFirstFrameStallTimer()
//   fun syncNoisyPauser()
//   suspend fun garlenexDataFor(data: MediaData): GarlenexData
//   class SoftDecodePrewarm
//   Companion.registerDefaultNetworkFastWatch(context: Context)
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

  @Volatile private var accurateSeekMarked: Boolean = false
  internal var attachedVideoViewCount: Int = 0
  private var deadGatewayHeld = false
  private var directFaceAttached: Boolean = false
  @Volatile private var earlyResumeSeek: EarlyResumeSeek? = null
  private var enginePinnedBySource: Boolean = false
  @Volatile private var kernelGlHook: (() -> Unit)? = null
  private var requestQualityLabel: String? = null
  @Volatile private var requestStartPositionMs: Long = 0L
  @Volatile private var seekClampDurationMs: Long = 0L
  internal var sessionRootGateway: GarlenexPlaybackGateway? = null

  @Volatile
  private var startupResumeHintMs: Long = 0L

  override val lastErrorKind = MutableStateFlow<PlayerErrorKind?>(null)
  override val lastErrorDetails = MutableStateFlow<PlayerErrorDetails?>(null)
  /**
   * No replay, so a late collector misses earlier failures; up to 16 undelivered failures are
   * buffered before emitters are held back.
   */
  override val loadFailures = MutableSharedFlow<PlayerLoadFailure>(
      replay = 0,
      extraBufferCapacity = 16,
  )

  private val sourceRewriter = AndroidPlaybackSourceRewriter()

  /**
   * -1 means no pending seek target; stop resets it to this value.
   */
  @Volatile private var pendingSeekTargetMs: Long = -1L

  private val softDecodePrewarmSlot = SoftDecodePrewarmSlot<SoftDecodePrewarm>()

  @Volatile private var seamlessSwitchTargetMs: Long = -1L

  internal val fallbackGuard = EngineFallbackGuard()
  internal val playbackCacheScope = AtomicReference<MediaCacheScope?>(null)
  internal val keepSourceUri = AtomicReference<String?>(null)
  private val fallbackPinTracker = EngineFallbackPinTracker<EngineType>()
  private val switchCoverShowingState = MutableStateFlow(false)
  internal val firstFrameRenderedState = MutableStateFlow(false)
  private val requestRenderedState = MutableStateFlow(false)
  private val firstFramePresentGate = FirstFramePresentGate()
  internal val audioTrackController = AudioTrackController()
  internal val firstFrameStallWatch = FirstFrameStallWatch()
  private val firstFrameNetSlowWatch = FirstFrameNetSlowWatch()
  internal val fallbackReportTracker = EngineFallbackReportTracker()
  internal val seekRequestGeneration: AtomicLong = atomic(0L)
  internal val garlenexPlayer = GarlenexPlayer(context)
  override val mediaProperties = MutableStateFlow<MediaProperties?>(null)
  override val currentPositionMillis = MutableStateFlow(0L)
  private val startupSpeedHold = StartupSpeedHold()
  @Volatile private var tailPrefetchPhase: TailPrefetchPhase = TailPrefetchPhase.Foreground
  internal val accurateSeekReasonLatch = AccurateSeekReasonLatch()

  class EarlyResumeSeek(
      val targetMs: Long,
      val generation: Long,
      val accurate: Boolean,
  ) {
    // Written and read from different threads, so volatile keeps the landing flag visible to the
    // seek that may reuse it.
    @Volatile var landed: Boolean = false
  }

  /**
   * play is the deferred start action that startPlayer invokes after the cache prewarm finishes.
   */
  class GarlenexData(
      mediaData: MediaData,
      releaseResource: () -> Unit,
      val play: suspend () -> Unit,
  ) : Data(mediaData, releaseResource)

  override suspend fun seekToAndAwaitConfirmation(positionMillis: Long): SeekConfirmationResult {
    val clampedPositionMillis = clampedSeekTarget(positionMillis)
    /**
     * The accurate-seek mark is read and cleared here, so it applies to this one seek whatever the
     * outcome, and a later seek starts unmarked.
     */
    val accurateSeek = accurateSeekMarked
    accurateSeekMarked = false

    val seekToUse = earlyResumeSeek
    if (accurateSeek && seekToUse != null && !seekToUse.accurate) {
      logger.i { "seek skip early_resume_seek reuse target=$clampedPositionMillis reason=accurate" }
    }
    if (accurateSeek && seekToUse != null && seekToUse.accurate) {
      logger.i { "seek reuse accurate early_resume_seek target=$clampedPositionMillis" }
    }
    // 预先发出的续播 seek 能复用就不再重发
    when (
      EarlyResumeSeekPolicy.reuse(
          seekToUse?.targetMs,
          seekToUse?.generation ?: -1L,
          seekToUse?.landed == true,
          clampedPositionMillis,
          seekRequestGeneration.value,
          accurateSeek,
          seekToUse?.accurate == true,
      )
    ) {
        // A reused early seek is cleared and the reason latch told its mark went unused, so the
        // same early seek is never reused twice.
        EarlyResumeSeekPolicy.Reuse.CONFIRMED -> {
            earlyResumeSeek = null
            accurateSeekReasonLatch.onMarkUnused()
            logger.i {
                "seek confirmed target=$clampedPositionMillis result=Confirmed reuse=early_resume_seek"
            }
            return SeekConfirmationResult.Confirmed
        }

        EarlyResumeSeekPolicy.Reuse.AWAIT_LANDING -> {
            earlyResumeSeek = null
            accurateSeekReasonLatch.onMarkUnused()
            logger.i { "seek await early_resume_seek target=$clampedPositionMillis" }
            return awaitSeekConfirmation(clampedPositionMillis, seekToUse)
        }

        // SEEK falls through to a fresh seek below; earlyResumeSeek is left as it is in this
        // branch.
        EarlyResumeSeekPolicy.Reuse.SEEK -> {
        }
    }
    return awaitSeekConfirmation(clampedPositionMillis)
  }

  override fun selectAudioTrack(index: Int) {
    audioTrackController.selectAudioTrack(index)
  }

  override suspend fun setDataImpl(data: MediaData): GarlenexData {
    // The clamp from the previous media is cleared first, so seeks on the new source are not
    // bounded by the old duration.
    resetSeekClampForNewMedia()
    return garlenexDataFor(data)
  }

  internal fun setDirectFaceAttached(directFaceAttached: Boolean) {
    this.directFaceAttached = directFaceAttached
  }

  internal fun setKernelGlHook(kernelGlHook: (() -> Unit)?) {
    this.kernelGlHook = kernelGlHook
  }

  internal fun setSwitchCoverShowing(showing: Boolean) {
    switchCoverShowingState.value = showing
  }

  override fun setTailPrefetchPhase(phase: TailPrefetchPhase) {
    // 预加载 → 前台：接管台尾块并重试被推迟的预取
    val promoted = tailPrefetchPhase == TailPrefetchPhase.Preload && phase == TailPrefetchPhase.Foreground
    tailPrefetchPhase = phase
    MaoCachePreload.apply(garlenexPlayer, phase)
    if (promoted) {
      TailMoovStore.shared.promoteOwnedBy(this)
      sessionRootGateway?.retryDeferredTailMoov()
      sessionRootGateway?.onPromotedToForeground()
    }
  }

  override fun stopPlaybackImpl() {
    CrashBreadcrumbs.add("play", "stop ${garlenexPlayer.activeEngine}")
    deadGatewayHeld = false
    // 画面仍在前台显示时，停之前留住最后一帧
    if (firstFrameRenderedState.value && attachedVideoViewCount > 0 &&
        hasActiveForegroundMount() && Looper.myLooper() == Looper.getMainLooper()
    ) {
      ReopenFrameHold.snapshot(this, "stop")
    }
    noteMaoCacheKeepLeave()
    MaoCacheKeep.playing(null)
    startupSpeedHold.cancel()
    cancelErrorHold()
    fallbackGuard.reset()
    fallbackPinTracker.reset()
    softDecodePrewarmSlot.onStop()
    // The elapsed time covers closing the gateway and stopping the engine. It is logged only while
    // a soft-decode prewarm URI is still pending.
    val stopStartedAt = SystemClock.elapsedRealtime()
    closePlaybackGateway()
    garlenexPlayer.stop()
    if (softDecodePrewarmSlot.pendingUri != null) {
      logger.i {
        "GarlenexPlayer event=soft_decode_prewarm_mao_stop ms=${SystemClock.elapsedRealtime() - stopStartedAt}"
      }
    }
    resetSeekClampForNewMedia()
    pendingSeekTargetMs = -1L
    firstFrameRenderedState.value = false
    requestRenderedState.value = false
    firstFramePresentGate.reset()
    firstFrameStallWatch.onNewRequest()
    firstFrameNetSlowWatch.onNewRequest()
    syncFirstFrameStallTimer()
    cancelDebugPreFirstFrameError()
    fallbackReportTracker.onStopped()
    syncFallbackReportTimer()
    seamlessSwitchTargetMs = -1L
    requestStartPositionMs = 0L
    startupResumeHintMs = 0L
    resetEarlyResumeSeek()
    currentPositionMillis.value = 0L
    // A stop leaves the player READY rather than finished, with position 0 and all first-frame and
    // seek state cleared for the next request.
    playbackState.value = PlaybackState.READY
    syncNoisyPauser()
  }

  override fun submitSourceRewrites(rewrites: Map<String, String>) {
    sourceRewriter.submitSourceRewrites(rewrites)
  }

  override fun switchQualitySeamlessly(
      mediaUrl: String,
      positionMs: Long,
      accurate: Boolean,
      requestQualityLabel: String?,
  ): Boolean {
    // Blank and kernel-unsafe URLs are refused before any state is touched, so a false return
    // leaves the current source fully intact.
    if (mediaUrl.isBlank()) {
      return false
    }
    if (!GarlenexPlaybackGateway.isKernelSafeUri(mediaUrl)) {
      return false
    }
    // A pinned engine or a UHD source that forces Media3 would need an engine change, which this
    // in-place switch cannot do; the caller gets false and nothing is mutated.
    if (!enginePinnedBySource && !shouldForceMedia3ForUhd(mediaUrl)) {
      this.requestQualityLabel = requestQualityLabel
      playbackCacheScope.set(MediaCacheScopeRegistry.scopeFor(mediaUrl))
      audioTrackController.onSourceChanged()
      keepSourceUri.set(mediaUrl)
      // Negative targets are raised to 0 for the published position, e.g. -500 becomes 0.
      seamlessSwitchTargetMs = positionMs.coerceAtLeast(0L)
      currentPositionMillis.value = seamlessSwitchTargetMs
      firstFrameRenderedState.value = false
      requestRenderedState.value = false
      firstFramePresentGate.reset()
      firstFrameStallWatch.onNewRequest()
      firstFrameNetSlowWatch.onNewRequest()
      syncFirstFrameStallTimer()
      val switchUri = seamlessSwitchUri(mediaUrl, seamlessSwitchTargetMs)
      sampleGlTexFail()
      // With a P2P room for this URL, P2P hosting is enabled and the room id passed along;
      // otherwise P2P hosting is turned off for the new source.
      val roomId = P2pRoomRegistry.roomIdFor(mediaUrl)
      if (roomId != null) {
        P2pHost.applyFor(true, roomId)
        garlenexPlayer.refreshSource(switchUri, positionMs, accurate, requestQualityLabel, roomId)
      } else {
        P2pHost.applyFor(false)
        garlenexPlayer.refreshSource(switchUri, positionMs, accurate, requestQualityLabel)
      }
      return true
    }
    logger.i {
      "GarlenexPlayer seamless switch declined for uhd engine change: pinned=$enginePinnedBySource player=${hashCode()}"
    }
    return false
  }

  @VisibleForTesting
  internal fun updateMediaProperties(seekClampDurationMs: Long) {
    this.seekClampDurationMs = seekClampDurationMs
    mediaProperties.value = MediaProperties(null, seekClampDurationMs)
  }

  private fun isSeekTtlPaused(state: PlaybackState): Boolean =
      state == PlaybackState.PAUSED || state == PlaybackState.PAUSED_BUFFERING

  override suspend fun startPlayer(data: GarlenexData) {
    // Playback waits until the cache prewarm for the app cache directory is ready, so the first
    // read sees a prepared cache.
    MaoCachePrewarm.awaitReady(context.cacheDir)
    data.play()
  }

  // 主线程直接读引擎位置，其他线程读最近一次发布的值
  override fun getCurrentPositionMillis(): Long =
      if (Looper.myLooper() == Looper.getMainLooper()) {
        reportedPositionMs(garlenexPlayer.currentPosition)
      } else {
        currentPositionMillis.value
      }

  companion object {
    val logger: Logger = Logger.withTag("GarlenexPlayer")
    private val defaultNetworkFastWatch = AtomicBoolean(false)
    private val hostConfigApplied = atomic(false)

    private fun cancelPreloadTailMoov(reason: String) {
      val cancelled = TailMoovStore.shared.cancelPreloadInFlight()
      // Logs only when at least one in-flight preload fetch was actually cancelled.
      if (cancelled > 0) {
        logger.i { "GarlenexPlayer 预加载台尾块预取在途撤 count=$cancelled reason=$reason" }
      }
    }

    private fun ensureDefaultNetworkFastWatch(context: Context) {
      // compareAndSet makes this run once per process; the flag stays set even if registration
      // later fails, so it is never retried.
      if (!defaultNetworkFastWatch.compareAndSet(false, true)) {
        return
      }
      val applicationContext = context.applicationContext
      // 主线程上不直接注册，交给后台守护线程
      if (Looper.myLooper() == Looper.getMainLooper()) {
        // Registration on the main thread is moved to a daemon thread, which does not keep the
        // process alive and is not joined.
        val thread = Thread({ registerDefaultNetworkFastWatch(applicationContext!!) }, "zq-netwatch")
        thread.isDaemon = true
        thread.start()
        return
      }
      registerDefaultNetworkFastWatch(applicationContext!!)
    }

    private fun ensureHostConfig() {
      // The host config is applied at most once per process, even when several players are
      // created.
      if (!hostConfigApplied.compareAndSet(false, true)) {
        return
      }
      P2pHost.applyHostConfig { current ->
        current.copy(p2pFilterBypassPrefix = AppContext.SDK_MAO_HTTPS_PREFIX)
      }
    }
  }
}
