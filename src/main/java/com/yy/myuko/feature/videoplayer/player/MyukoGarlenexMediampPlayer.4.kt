package com.yy.myuko.feature.videoplayer.player

import android.content.Context
import android.os.SystemClock
import androidx.annotation.OptIn
import androidx.media3.common.util.UnstableApi
import com.yy.myuko.feature.videoplayer.data.ScreenTransitionHolds
import com.garlenex.player.PlayState
import com.garlenex.player.GarlenexAnalyticsListener
import com.garlenex.player.GarlenexError
import com.garlenex.player.GarlenexPlayer
import com.garlenex.player.engine.EngineType
import java.lang.reflect.Method
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.coroutines.resume
import kotlinx.atomicfu.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.suspendCancellableCoroutine
import org.tallator.mediamp.AbstractMediampPlayer
import org.tallator.mediamp.source.MediaData

@OptIn(UnstableApi::class)
class MyukoGarlenexMediampPlayer(
  private val context: Context,
  private val byterangeRouteMedia3: () -> Boolean,
  private val fallbackGuard: EngineFallbackGuard,
  private val sourceRenewalInFlight: MutableStateFlow<Boolean>,
  private val screenTransitionHolds: ScreenTransitionHolds,
  private val seekRequestGeneration: AtomicLong,
  private val garlenexPlayer: GarlenexPlayer,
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
  ) : Data(mediaData, releaseResource)

  class EarlyResumeSeek(
    val targetMs: Long,
    val generation: Long,
    accurate: Boolean,
  ) {
    @Volatile
    var landed: Boolean = false
    val accurate: Boolean = accurate
  }

  // Looked up reflectively; null when the player library lacks the method.
  private val attachP2pRoomMethod: Method? by lazy {
    runCatching { GarlenexPlayer::class.java.getMethod("attachP2pRoom", String::class.java) }.getOrNull()
  }

  private val attachP2pRoomWorker: ExecutorService by lazy {
    // A single thread runs late room attaches in submission order, and the daemon flag keeps it
    // from holding the process alive.
    Executors.newSingleThreadExecutor { runnable ->
      Thread(runnable, "p2p-late-room").apply { isDaemon = true }
    }
  }

  // Track type 1 is the audio track type.
  private val audioTrackController =
    AudioTrackController(
      { garlenexPlayer.mediaTracks },
      { garlenexPlayer.currentMediaTrack(1) },
      { trackId: Long -> garlenexPlayer.selectMediaTrack(1, trackId) },
    )

  private suspend fun awaitSeekConfirmation(
    positionMillis: Long,
    earlyResumeSeek: EarlyResumeSeek? = null,
  ): SeekConfirmationResult {
    return suspendCancellableCoroutine { continuation ->
      val expectedSeekGeneration =
        earlyResumeSeek?.generation ?: seekRequestGeneration.incrementAndGet()
      val listener = object : GarlenexAnalyticsListener {
        override fun onSeekProcessed(eventTime: GarlenexAnalyticsListener.EventTime) {
          val result = if (seekRequestGeneration.value != expectedSeekGeneration) {
            SeekConfirmationResult.Superseded
          } else {
            // An unconfirmed landing returns without resuming and keeps the listener registered,
            // so a later seek-processed event for the same seek can still confirm it.
            if (!isSeekLandingConfirmed(positionMillis, eventTime.positionMs)) return
            SeekConfirmationResult.Confirmed
          }

          logger.i {
            "seek confirmed target=$positionMillis " +
              "landed=${eventTime.positionMs} " +
              "diff=${eventTime.positionMs - positionMillis} " +
              "result=$result"
          }
          garlenexPlayer.removeAnalyticsListener(this)
          // Guards against resuming after cancellation, which has already removed the listener.
          if (continuation.isActive) continuation.resume(result)
        }

        override fun onPlayerError(eventTime: GarlenexAnalyticsListener.EventTime, error: GarlenexError) {
          garlenexPlayer.removeAnalyticsListener(this)
          if (continuation.isActive) {
            // An error counts as a failed seek only while this seek is still the latest request.
            val result = if (seekRequestGeneration.value == expectedSeekGeneration) {
              SeekConfirmationResult.Failed
            } else {
              SeekConfirmationResult.Superseded
            }
            continuation.resume(result)
          }
        }
      }

      continuation.invokeOnCancellation {
        garlenexPlayer.removeAnalyticsListener(listener)
      }
      // The listener is registered before the landed check and before performSeek, so an event
      // fired in between is not missed.
      garlenexPlayer.addAnalyticsListener(listener)
      if (earlyResumeSeek != null) {
        // The seek was already issued; if it has landed and nothing newer was requested, confirm
        // now instead of waiting for an event that already happened.
        if (earlyResumeSeek.landed && seekRequestGeneration.value == expectedSeekGeneration) {
          garlenexPlayer.removeAnalyticsListener(listener)
          logger.i {
            "seek confirmed target=$positionMillis " +
              "result=Confirmed " +
              "reuse=early_resume_seek_late"
          }
          if (continuation.isActive) continuation.resume(SeekConfirmationResult.Confirmed)
        }
      } else {
        fallbackGuard.onExplicitSeek()
        performSeek(positionMillis)
      }
    }
  }

  companion object {
    private const val SOURCE_RENEWAL_HOLD_WAIT_CAP_MS = 7_500L
  }

  @Volatile
  private var lastSourceRenewalRenewed = false

  private var credentialHoldMark: Long? = null

  private var debugPreFirstFrameErrorJob: Job? = null

  private fun armDebugPreFirstFrameError() {
    // Only one debug error job stays pending; re-arming restarts its delay.
    cancelDebugPreFirstFrameError()
    val spec =
      DebugPreFirstFrameError.armFor(
        PlayerDebugProperties.read(
          context = context,
          localDebugPropertiesAssetName = "",
        ),
      ) ?: return
    logger.i {
      "GarlenexPlayer event=debug_prefirstframe_err " +
        "armed delayMs=${spec.delayMs} always=${spec.always} player=${hashCode()}"
    }
    debugPreFirstFrameErrorJob = backgroundScope.launch(Dispatchers.Main) {
      delay(spec.delayMs)
      logger.w {
        "GarlenexPlayer event=${DebugPreFirstFrameError.EVENT} " +
          "firing code=${DebugPreFirstFrameError.CODE} message=${DebugPreFirstFrameError.MESSAGE}"
      }
      onError(
        PlaybackError(
          message = DebugPreFirstFrameError.MESSAGE,
          code = DebugPreFirstFrameError.CODE,
          cause = null,
        ),
      )
    }
  }

  private suspend fun awaitSourceRenewalForCredentialHold() {
    // No hold mark means no credential hold is active, so there is nothing to wait for.
    val holdStartedAt = credentialHoldMark ?: return
    if (!sourceRenewalInFlight.value) return

    logger.w {
      "GarlenexPlayer credential hold expired while source renewal in flight, keep holding capMs=$SOURCE_RENEWAL_HOLD_WAIT_CAP_MS"
    }
    val remainingMs = awaitSourceRenewalForCredentialHoldRemainingMs(holdStartedAt)
    withTimeoutOrNull(remainingMs) {
      sourceRenewalInFlight.first { !it }
    }
    // Stops when renewal is still running after the wait, or when it finished without renewing the
    // source.
    if (sourceRenewalInFlight.value || !lastSourceRenewalRenewed) return
    logger.w {
      "GarlenexPlayer source renewed during credential hold, waiting for playback remainingMs=${awaitSourceRenewalForCredentialHoldRemainingMs(holdStartedAt)}"
    }
    val remainingPlaybackWaitMs = awaitSourceRenewalForCredentialHoldRemainingMs(holdStartedAt)
    delay(remainingPlaybackWaitMs)
  }

  /**
   * Remaining time of the 7,500 ms cap, measured on elapsedRealtime. For example, a hold started
   * 3,000 ms ago leaves 4,500 ms, and a hold older than the cap gives 0, so the waits return at
   * once.
   */
  private fun awaitSourceRenewalForCredentialHoldRemainingMs(holdStartedAt: Long): Long =
    (SOURCE_RENEWAL_HOLD_WAIT_CAP_MS - (SystemClock.elapsedRealtime() - holdStartedAt))
      .coerceAtLeast(0L)

  private fun beginScreenTransition() {
    // The surface is reported visible only when begin() returns true.
    if (screenTransitionHolds.begin()) {
      logger.i { "GarlenexPlayer screen_transition begin" }
      reportSurfaceVisible()
    }
  }

  @Volatile
  private var lastLiveBufferAheadMs: Long? = null

  @Volatile
  private var lastLiveBufferAheadAtMs: Long = 0

  private var lastBufferAheadUnreported: Boolean = false

  private fun bufferAheadMsNow(): Long {
    val uncached = readBufferAheadMs()
    val state = garlenexPlayer.stateFlow.value
    val live = state == PlayState.PLAYING ||
      state == PlayState.BUFFERING
    // The cache is refreshed only while playing or buffering, so it keeps the last live reading
    // after playback stops.
    if (live) {
      // While the last reading was unreported, a null is cached instead of the fresh value.
      lastLiveBufferAheadMs = if (lastBufferAheadUnreported) null else uncached
      lastLiveBufferAheadAtMs = SystemClock.uptimeMillis()
    }
    return uncached
  }

  /**
   * Fallback needs the engine preference to be AUTO and the active engine to be something other
   * than Media3.
   */
  private fun canEngineFallBack(): Boolean =
    garlenexPlayer.settingsManager.enginePreference.value == EngineType.AUTO &&
      garlenexPlayer.activeEngine != EngineType.MEDIA3

  /**
   * Any debug engine override or debug switch disables the byterange route regardless of the
   * supplied check.
   */
  private fun byterangeRouteEnabled(): Boolean =
    debugEngineOverride() == null && !debugByterangeRouteOff() && byterangeRouteMedia3()
}
