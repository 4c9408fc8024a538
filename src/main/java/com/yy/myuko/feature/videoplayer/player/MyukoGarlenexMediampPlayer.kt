/*
 * Wraps a GarlenexPlayer kernel as a mediamp player. setDataImpl turns media data into a
 * GarlenexData whose play callback builds a SessionPlayOption with playOption (gateway, data
 * source chain, kernel options) and submits it through startPreparedPlayback, usually behind the
 * takeover gate. Kernel callbacks reach garlenexListener, which feeds the fallback guard, the pin
 * tracker, the first-frame gates, the startup speed hold and error publication, and maps kernel
 * PlayState onto mediamp PlaybackState. Coroutines on backgroundScope poll MAO stall edges,
 * buffered percentage and network diagnostics. startPreparedPlayback and stopPlaybackImpl reset
 * per-play state, closeImpl tears everything down, and the top-level functions hold the pure
 * decision rules the class calls.
 */
package com.yy.myuko.feature.videoplayer.player

import android.content.Context
import android.os.Handler
import androidx.annotation.OptIn
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DataSource
import androidx.media3.common.C
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.cache.CacheDataSource
import com.yy.myuko.feature.videoplayer.prefetch.AndroidVideoCacheProvider
import com.yy.myuko.feature.videoplayer.prefetch.currentMediaCacheGeneration
import com.yy.myuko.feature.videoplayer.prefetch.mediaCacheKeyOf
import java.io.InputStream
import co.touchlab.kermit.Logger
import com.yy.myuko.core.platform.logger
import com.yy.myuko.feature.videoplayer.data.DecodeLagSignal
import com.yy.myuko.feature.videoplayer.data.EngineFallbackRecord
import com.yy.myuko.feature.videoplayer.data.MaoBufferEstimateSource
import com.yy.myuko.feature.videoplayer.data.Mp4LocalRate
import com.yy.myuko.feature.videoplayer.data.PlaybackEngineSwitch
import com.yy.myuko.feature.videoplayer.data.PlaybackNetworkDownloadSpeed
import com.yy.myuko.feature.videoplayer.data.ScreenTransitionHolds
import com.yy.myuko.feature.videoplayer.data.SpeedClampSignal
import com.yy.myuko.feature.videoplayer.data.SplitPathFrameStats
import com.yy.myuko.feature.videoplayer.data.SplitPathStatsSource
import com.yy.myuko.feature.videoplayer.prefetch.MediaCacheScope
import com.yy.myuko.feature.videoplayer.prefetch.PlaybackCacheBinding
import com.garlenex.player.PlayState
import com.garlenex.player.GarlenexError
import com.garlenex.player.GarlenexPlayer
import com.garlenex.player.engine.EngineType
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlinx.atomicfu.atomic
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import org.openani.mediamp.AbstractMediampPlayer
import org.openani.mediamp.features.PlayerFeatures
import org.openani.mediamp.metadata.MediaProperties
import org.openani.mediamp.source.MediaData
import android.os.Build
import android.os.Looper
import android.os.SystemClock
import androidx.annotation.UiThread
import com.yy.myuko.core.platform.CrashBreadcrumbs
import com.yy.myuko.feature.videoplayer.data.DownloadSpeed
import com.yy.myuko.feature.videoplayer.data.PlaybackDecodeLag
import com.yy.myuko.feature.videoplayer.data.PlaybackEngineInfo
import com.yy.myuko.feature.videoplayer.data.PlaybackFirstFrame
import com.yy.myuko.feature.videoplayer.data.PlaybackNetworkDiagnostics
import com.yy.myuko.feature.videoplayer.data.PlaybackNetworkOperation
import com.yy.myuko.feature.videoplayer.data.PlaybackPauseOrigin
import com.yy.myuko.feature.videoplayer.data.PlaybackScreenTransition
import com.yy.myuko.feature.videoplayer.data.PlaybackSpeedClamp
import com.yy.myuko.feature.videoplayer.data.PlaybackStartupResumeHint
import com.yy.myuko.feature.videoplayer.data.droppedOfTotal
import com.yy.myuko.feature.videoplayer.player.render.KernelRenderPath
import com.yy.myuko.feature.videoplayer.player.render.KernelRenderPaths
import com.yy.myuko.feature.videoplayer.player.render.NoKernelRenderPath
import com.yy.myuko.feature.videoplayer.player.render.RenderPath
import com.yy.myuko.feature.videoplayer.player.render.RenderPathFollow
import com.yy.myuko.feature.videoplayer.prefetch.MediaCacheRetention
import com.yy.myuko.feature.videoplayer.prefetch.PrefetchEngineHint
import com.garlenex.player.GarlenexPlayerListener
import com.garlenex.player.engine.EngineFallbackManager
import kotlin.coroutines.CoroutineContext
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.openani.mediamp.PlaybackState
import org.openani.mediamp.features.Buffering
import org.openani.mediamp.features.MediaMetadata
import org.openani.mediamp.features.PlaybackSpeed
import org.openani.mediamp.features.PlayerFeaturesBuilder
import org.openani.mediamp.features.VideoAspectRatio
import co.touchlab.kermit.Severity
import com.garlenex.player.PlayOption
import com.garlenex.player.engine.mao.MaoPlayerNative
import java.util.HashMap
import kotlin.jvm.Volatile
import com.garlenex.player.GarlenexAnalyticsListener
import java.lang.reflect.Method
import java.util.concurrent.ExecutorService
import kotlin.coroutines.resume
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.suspendCancellableCoroutine
import com.garlenex.player.engine.LowEndDeviceProtector
import com.garlenex.player.engine.EngineSelector
import java.util.Locale
import androidx.compose.runtime.internal.StabilityInferred
import java.net.URI
import com.yy.myuko.feature.videoplayer.data.MaoBufferEstimate
import com.yy.myuko.feature.videoplayer.data.estimateMp4AheadMs
import com.yy.myuko.feature.videoplayer.prefetch.MediaCacheScopeRegistry
import java.io.IOException
import kotlin.jvm.internal.Ref
import com.garlenex.player.RequestScopedPlayEvent
import android.net.Uri
import androidx.media3.datasource.ResolvingDataSource
import org.openani.mediamp.source.UriMediaData
import com.garlenex.player.engine.mao.MaoEngine
import com.garlenex.player.internal.IjkBridge
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlin.text.Charsets
import com.yy.myuko.core.platform.LogRedact
import com.garlenex.player.PlaybackRequestId
import com.garlenex.player.PlaybackFrameStats
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.yy.myuko.feature.videoplayer.ui.LastRenderedFrameCache
import androidx.media3.common.Player
import androidx.media3.exoplayer.analytics.AnalyticsListener
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.openani.mediamp.source.SeekableInputMediaData
import androidx.annotation.VisibleForTesting
import kotlinx.coroutines.flow.SharedFlow
import com.garlenex.player.cloudvod.CloudVodSession
import com.garlenex.player.cloudvod.CloudVodUri
import androidx.media3.datasource.FileDataSource
import com.yy.myuko.feature.mediacrypto.MediaCrypto
import java.io.File
import kotlinx.coroutines.async
import android.net.Network
import com.garlenex.player.config.ConfigManager
import com.garlenex.player.config.SdkConfig
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import org.openani.mediamp.metadata.AudioTrack
import org.openani.mediamp.metadata.TrackLabel

/**
 * Media player backed by GarlenexPlayer. Every setting is passed as a lambda, so it is read each
 * time it is needed rather than fixed at construction.
 */
@OptIn(UnstableApi::class)
class MyukoGarlenexMediampPlayer @UiThread constructor(
    context: Context,
    parentCoroutineContext: CoroutineContext,
    private val enginePreference: () -> PreferredEngine,
    private val forceMedia3ForUhd: () -> Boolean,
    private val byterangeRouteMedia3: () -> Boolean,
    private val softwareSpeedEnabled: () -> Boolean,
    private val softwareSpeedAlgo: () -> String,
    private val directOutEnabled: () -> Boolean,
    private val directOutDenyRules: () -> String,
    private val directOutAllowModels: () -> String,
    private val directOutAllowSocs: () -> String,
    private val directOutDefault: () -> DirectOutDefaultPolicy,
    private val directOutRolloutPct: () -> Int,
    private val directOutDeviceId: () -> String,
    private val directOutWatchdogMs: () -> Long,
    private val glPauseEnabled: () -> Boolean,
    private val narrowbandGuard: () -> Boolean,
    private val adaptiveEnabled: () -> Boolean,
    private val segmentStallThresholds: () -> SegmentStallThresholds,
    private val networkDefinitelyOffline: () -> Boolean,
    private val decodePriority: DecodePriority? = null,
) : AbstractMediampPlayer<MyukoGarlenexMediampPlayer.GarlenexData>(parentCoroutineContext),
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
  // Stored as the application context. Inside property initializers and init blocks, the name
  // context refers to the constructor parameter, because a constructor parameter shadows a
  // property of the same name there. Member functions see this field. So the helpers built in
  // initializers below get the caller's context, and everything called later gets the application
  // context.
  internal val context: Context = context.applicationContext


    // Stall cap of the single startup round now in force. applySingleStartupRound copies it from
    // the armed round; startPreparedPlayback and closeHostState clear it. firstFrameStallTimeoutMs
    // hands it to cappedFirstFrameStallTimeoutMs, and every firstFrameStallWatch.onState call
    // passes whether it is null, so the watch knows whether a round cap is active.
    private var activeStallCapMs: Long? = null


    // Count of attached video views, kept by onVideoViewAttached and onVideoViewDetached and never
    // taken below 0. This class treats a count above 0, together with an active foreground mount,
    // as visible to the user. That test decides the switch cover, the visibility flag in fallback
    // reports, pin votes and the frame snapshot taken at stop.
    internal var attachedVideoViewCount: Int = 0


    // First concrete engine of the current attempt. startPreparedPlayback sets it to null, and the
    // first PREPARING or PREPARED state fills it in; it stays null while the kernel still reports
    // AUTO. An INIT_FAILURE switch away from this engine records the target in
    // attemptInitFailedTo, and a first engine other than MAO moves the render path off direct
    // output.
    private var attemptFirstEngine: EngineType? = null

    // Engine the kernel moved to after the attempt's first engine failed to initialize.
    // singleRoundFailedEngine prefers this value over attemptFirstEngine when it is set, and the
    // result steers the next single startup round.
    private var attemptInitFailedTo: EngineType? = null

    // Set only by failOnDeadGateway. While it is true, the listener drops kernel errors and state
    // changes, resume and seekTo return early, and firstFrameNetSlowVeto vetoes every fallback
    // with gateway_dead. startPreparedPlayback and stopPlaybackImpl clear it, so a new play or a
    // stop ends the dead state.
    private var deadGatewayHeld = false


    // Summed declared bitrate of the selected tracks, or null. The diagnostics loop writes it once
    // a second, re-reading the tracks only every fifth pass, and sets null while the kernel is
    // IDLE or ERROR. The gateway reads it through a lambda from its own threads, so the field is
    // volatile.
    @Volatile
    private var declaredBitrateBps: Long? = null


    // Whether the last direct-out decision found the device eligible by default. It stays null
    // until isDirectOutAllowed has run once, and PlaybackEngineInfo.directOutEligible reports it
    // unchanged.
    @Volatile private var directOutEligibleNow: Boolean? = null

    /** Direct-out fallbacks in this play. */
    @Volatile private var directOutFallbackCount = 0


    // Reported render path, either a bare path such as gl or path:reason as written by
    // onDirectOutReport; updateRenderPathOnly also writes it. Null means no path has been reported
    // for this player yet. In that case directOutFallbacks reports null instead of a count.
    @Volatile
    private var directOutRenderPath: String? = null


    // True only while the kernel state is PLAYING or BUFFERING. It is recomputed on every state
    // change that gets past the listener's dead-gateway, published-error and latch filters.
    @Volatile
    private var engineActive = false


    // True while engineActive holds or the kernel is PREPARING, so a kernel that is still loading
    // counts as busy.
    @Volatile
    private var engineLoading = false


    /**
     * Cleared by [releaseSessionFallbackEngine], which then puts the engine
     * preference back to AUTO when the effective preference is AUTO.
     */
    internal var enginePinnedByFallback: Boolean = false


    // Number of engine switches since the last prepare in which the engine really changed (from
    // differs from to). clearPlaybackErrorDetails sets it to 0. Every change is copied into
    // engineSwitchesState, so observers of PlaybackFirstFrame.engineSwitches see the same count.
    @Volatile
    private var engineSwitchCount: Int = 0


    // Set when the kernel reaches PREPARED and cleared by resetEarlyResumeSeek at each play and
    // stop. maybeEarlyResumeSeek refuses to seek without it. A startup hint that arrives before
    // PREPARED therefore waits, and the PREPARED handler calls maybeEarlyResumeSeek again.
    @Volatile
    private var kernelPreparedForPlay: Boolean = false


    // Whether the last maoBufferEstimateNow result came from the MP4 snapshot. Each call first
    // resets it to false, so it is true only when the MP4 branch produced a non-null estimate. The
    // diagnostics loop passes it on with the estimate.
    private var lastBufferEstimateFromMp4: Boolean = false


    /**
     * Last non-null dropped-frame snapshot. A refresh that yields no stats
     * leaves it in place.
     */
    @Volatile private var lastDroppedFrames: Pair<Long, Long>? = null


    // Last engine switch that changed engines, stored as lowercase engine names plus the reason.
    // clearPlaybackErrorDetails sets it to null on each prepare, and engine info reports it as
    // lastSwitch.
    @Volatile
    private var lastEngineSwitch: PlaybackEngineSwitch? = null


    // Buffer-ahead estimate that bufferAheadMs substitutes when the kernel reports zero. The
    // diagnostics loop updates it through nextVetoBufferEstimate, so outside PLAYING and BUFFERING
    // it keeps its previous value instead of turning null.
    @Volatile private var lastEstimatedBufferAheadMs: Long? = null

    // Engine that produced the most recent first frame. startupRoundEngine prefers it over the
    // failed engine when the armed round asks to pin the rendered engine.
    private var lastRenderedEngine: EngineType? = null

    // Set when the kernel reports COMPLETED while the MAO stall edge is open and playback is more
    // than 10 s from the known end. While it is set, the stall poll stops ticking and kernel
    // BUFFERING is not handed to the stall edge. closeMaoStallEdge clears it without publishing a
    // stall end.
    private var maoStallEdgeHeldForEos: Boolean = false

  // Elapsed-realtime stamp of the last seek, written by performSeek. When the playback state
  // enters or leaves a pause, SeekTargetPolicy.atMsOnResume may move it. The seek's time-to-live
  // therefore follows that policy, not raw elapsed time.
  @Volatile
  private var pendingSeekAtMs = 0L


    // Gateway that serves the kernel now. Gateway callbacks compare their own gateway with this
    // field by identity and drop reports from a gateway that has been replaced. Seamless switches
    // swap it, and closePlaybackGateway sets it to null.
    internal var playbackGateway: GarlenexPlaybackGateway? = null

    /** Whether the render mode prompt was already shown in this play. */
    @Volatile private var renderModePromptShownThisPlay = false

    /** RenderModeStore switch count when this play started. */
    @Volatile private var renderModeSwitchesAtStart = 0L


    // Start position of the current kernel request, never negative. startPreparedPlayback, the
    // startup-cut restart, the IJK direct retry and the byterange restart set it from the play
    // option, and a stop sets 0. EngineFallbackGuard.requestedStartPositionMs combines it with
    // startupResumeHintMs.
    @Volatile
    private var requestStartPositionMs: Long = 0L


    // Buffer ahead sampled by the diagnostics loop, null while the kernel is IDLE or ERROR.
    // Segment stall events are stamped with it, so each event carries the buffer level of its
    // moment.
    @Volatile
    private var sampledBufferAheadMs: Long? = null

    // Bumped on every engine switch callback. The drain posted to the main looper captures the
    // value and runs only if no later switch has bumped it again. Only the newest switch's drain
    // reaches the guard and the offline or zero-media checks.
    private var staleDrainGeneration = 0


    // Resume position applied as a startup hint for the current play; 0 when none applies.
    // startPreparedPlayback and stopPlaybackImpl set it to 0 before anything else can apply a new
    // hint.
    @Volatile
    private var startupResumeHintMs: Long = 0L


  // Starts as Unknown rather than null. clearPlaybackErrorDetails sets null at each new session,
  // publishErrorForRequest writes the kind of every published error, and a request event can clear
  // it when the error does not belong to the new request.
  override val lastErrorKind = MutableStateFlow<PlayerErrorKind?>(PlayerErrorKind.Unknown)


    // Records which request a published error belongs to. The listener asks it whether a later
    // kernel state must be paused again, and onRequestScopedEvent asks whether the error stays
    // visible once a new request starts.
    private val publishedErrorRequest = PublishedErrorRequest()

    // Latches the code of a terminal error, so the listener drops states the kernel reports after
    // that error. The latch is cleared on prepare, on a gateway restart and after a successful MAO
    // reopen.
    private val terminalErrorLatch = TerminalErrorLatch()


  /** Most recent [GarlenexError]; null when there is none. */
  private val mutableLastError: MutableStateFlow<GarlenexError?> = MutableStateFlow(null)

    // Details of the last published error, with a ZQ_-prefixed code, the message and an HTTP
    // status when known; cleared on each new session.
    override val lastErrorDetails: MutableStateFlow<PlayerErrorDetails?> = MutableStateFlow(null)


    // The lambda reads garlenexPlayer, which is assigned later in construction. It must not run
    // before that property is initialized.
    private val playbackSessionTracker =
        GarlenexPlaybackSessionTracker(
            currentPlaybackRequestId = { garlenexPlayer.currentPlaybackRequestId },
        )

  // No replay, so a failure emitted while nobody collects is lost. With collectors present, up to
  // 16 undelivered failures are buffered; beyond that tryEmit returns false and the failure is
  // dropped.
  override val loadFailures = MutableSharedFlow<PlayerLoadFailure>(
      replay = 0,
      extraBufferCapacity = 16,
  )


    // Resolver for every ResolvingDataSource built in playOption and prewarmSoftwareDecode.
    // playOption clears it at the start of each session, and submitSourceRewrites fills it.
    private val sourceRewriter = AndroidPlaybackSourceRewriter()


    // Target of the seek in flight, or -1 when none. clearPendingSeekIfLanded resets it once the
    // position lands near it or the policy lets it expire. While it is set, reportedPositionMs may
    // keep reporting a position near the target instead of the kernel's.
    @Volatile
    private var pendingSeekTargetMs: Long = -1L


    // Position the seek in flight started from, or -1. SeekTargetPolicy.fromForNewSeek computes it
    // from the previous seek and that seek's age, so a seek issued during another keeps a
    // consistent origin for reporting and fallback positions.
    @Volatile
    private var pendingSeekFromMs: Long = -1L


    // seekRequestGeneration value captured when the current play was submitted; -1 after a reset.
    // EarlyResumeSeekPolicy.shouldSeekEarly compares it with the live generation to learn whether
    // a seek has been issued since the play began.
    @Volatile
    private var seekGenerationAtPlay: Long = -1L

    // Expected video size of the current request, taken from its UHD rank, or 0 to 0 when the uri
    // has no rank. reportUhdNetSlowEarlyTimeout passes the width and height to
    // uhdNetSlowEarlyTimeout.
    @Volatile private var requestExpectedVideoSize: Pair<Int, Int> = 0 to 0

    // Gateways replaced by seamless quality switches, kept so a switch back can reuse them through
    // takeRetiredSwitchGateway. The next switch closes every entry except the session root and
    // clears the list. sessionGateways includes them in byte counts and closing.
    private val retiredSwitchGateways: MutableList<GarlenexPlaybackGateway> = mutableListOf()
    // Position reported during a seamless switch, or -1 when none. reportedPositionMs keeps
    // reporting it until playback gets within 1.5 s of it; performSeek, a first frame, play and
    // stop clear it.
    @Volatile private var seamlessSwitchTargetMs = -1L

    // Holds at most one soft-decode prewarm. The first lambda releases a prewarm by closing its
    // gateway off the main thread; the second only logs a discard with its reason. playOption
    // takes a matching prewarm, and TTL, staleness and stop discard it.
    private val softDecodePrewarmSlot = SoftDecodePrewarmSlot<SoftDecodePrewarm>({ releaseSoftDecodePrewarm(it, "slot") }) { _, reason ->
        logger.i { "GarlenexPlayer event=soft_decode_prewarm_discard reason=$reason player=${hashCode()}" }
    }



    // Upstream cancel callback of the current session. The gateway built by a seamless switch or
    // for a prepared switch reuses it, so reads of that gateway can be cancelled the same way.
    private var sessionCancelUpstream: ((Thread) -> Unit)? = null


    // Decides whether kernel errors and ERROR states are swallowed, held or published around
    // engine fallbacks, tracks draining of stale events, and remembers the position to restore
    // once the new engine is ready.
    internal val fallbackGuard = EngineFallbackGuard()

    // True between beginSourceRenewal and endSourceRenewal. A credential-rejection hold that
    // expires while this is true keeps waiting on it, but never past
    // SOURCE_RENEWAL_HOLD_WAIT_CAP_MS from the hold's start.
    private val sourceRenewalInFlight = MutableStateFlow(false)

    // Errors of superseded requests. startErrorHold emits one when a held error's quality label no
    // longer matches the current request's. Up to 4 are buffered; further emissions fail and are
    // dropped.
    private val mutableStaleRequestErrors =
        MutableSharedFlow<StaleRequestError>(extraBufferCapacity = 4)

    // Cache scope of the current source. A seamless switch sets it. It is read for cache retention
    // while playing, audio track episode keys, MAO cache keep and the cache generation bump after
    // decode errors.
    internal val playbackCacheScope = AtomicReference<MediaCacheScope?>(null)

    // Source uri handed to MAO cache keep when playback leaves the current episode; a seamless
    // switch sets it to the new url.
    internal val keepSourceUri = AtomicReference<String?>(null)


    // Counts votes for pinning a fallback engine per source. It writes into the companion's
    // sessionFallbackPin, which every player in the process shares. A pin made by one player
    // therefore steers the engine choice of other players while their preference is AUTO.
    private val fallbackPinTracker: EngineFallbackPinTracker<EngineType> =
        EngineFallbackPinTracker(
            logTag = "GarlenexPlayer",
            isOpenMain = { PlayerModuleRoles.moduleFor(it) == MAIN_FEATURE_MODULE },
            sessionPin = sessionFallbackPin,
        )


  // Kernel has-video reports. A report is refused while stale events are being drained after an
  // engine switch. The set is cleared at each play and each engine switch.
  private val kernelHasVideo: KernelHasVideo = KernelHasVideo()

    // Hosts that failed in this session, added by gateway segment failures and accepted load
    // failures and removed again when a host recovers. playOption clears it, and
    // armSlowStartHostCheck takes a snapshot of it.
    private val sessionFailedHosts: MutableSet<String> = ConcurrentHashMap.newKeySet()

    private val engineSwitchesState = MutableStateFlow(0)

    // Whether the host should cover the picture during an engine switch. A switch after a first
    // frame, with a view attached on an active foreground page, sets it true, or false when the
    // network is definitely offline. setSwitchCoverShowing lets the host change it directly.
    private val switchCoverShowingState = MutableStateFlow(false)


    // True once the current engine rendered a first frame or audio-only playback started. Unlike
    // requestRenderedState, an engine switch resets it to false, so it means the current engine
    // rendered.
    internal val firstFrameRenderedState: MutableStateFlow<Boolean> = MutableStateFlow(false)

    // Detects MAO stalls from the count of frames released to the surface, timed by elapsed
    // realtime. The polling loop in the second init block drives it, and surface changes are
    // reported to it.
    private val maoStallEdge = MaoStallEdge { SystemClock.elapsedRealtime() }

    // True once any first frame rendered for the current request. Engine switches leave it alone;
    // play, stop and seamless switches reset it.
    private val requestRenderedState = MutableStateFlow(false)

    // Tracks whether the host actually presented the first frame, audio-only starts and
    // seek-landing holds. Its epoch lets delayed checks see whether the gate was reset since they
    // were scheduled.
    private val firstFramePresentGate = FirstFramePresentGate()

    // True while the kernel buffers after playback had been playing; each state change computes it
    // with pausedByBufferingAfter. syncNoisyPauser uses it to keep the noisy-audio pauser armed
    // during such pauses.
    private val pausedByBufferingState = MutableStateFlow(false)

    // Pauses playback when audio becomes noisy. syncNoisyPauser arms or disarms it from the
    // playback state, and closeHostState releases it.
    private val noisyPauser = AudioBecomingNoisyPauser(context, PlayerDebugProperties.isEnabled(context)) { _ ->
        pause()
    }

    // These lambdas read garlenexPlayer, which is only assigned further down. They must not be
    // invoked until construction reaches that property.
    private val debugAudioTrack = DebugAudioTrackSelector(
        context,
        PlayerDebugProperties.isEnabled(context),
        { PlayerDebugProperties.read(context, "") },
        { garlenexPlayer.mediaTracks },
        { garlenexPlayer.currentMediaTrack(1) },
        { id -> garlenexPlayer.selectMediaTrack(1, id) },
        hashCode().toString(),
    )


  // Track type 1 is the audio track type.
  internal val audioTrackController =
    AudioTrackController(
      { garlenexPlayer.mediaTracks },
      { garlenexPlayer.currentMediaTrack(1) },
      { trackId: Long -> garlenexPlayer.selectMediaTrack(1, trackId) },
      hashCode().toString(),
    )

    // Watches for a first frame that never arrives. It reads the kernel position and elapsed
    // realtime, and syncFirstFrameStallTimer turns its deadline into a main-thread coroutine
    // timer.
    internal val firstFrameStallWatch =
        FirstFrameStallWatch({ garlenexPlayer.currentPosition }, { SystemClock.elapsedRealtime() })

    // Judges whether a missing first frame comes from a slow network, using the diagnostics
    // snapshot and the rendered flag. It can veto a kernel fallback and decides when an upstream
    // give-up is due.
    private val firstFrameNetSlowWatch = FirstFrameNetSlowWatch(
        { SystemClock.elapsedRealtime() },
        snapshot = { networkDiagnostics.snapshot.value },
        rendered = { firstFrameRenderedState.value },
    )

    // Engine fallback records for observers. 16 are buffered; a failing tryEmit drops the record.
    private val fallbackRecordFlow = MutableSharedFlow<EngineFallbackRecord>(extraBufferCapacity = 16)

    // With DROP_OLDEST, tryEmit always succeeds and only the newest 4 undelivered signals are
    // kept.
    private val decodeLagFlow =
        MutableSharedFlow<DecodeLagSignal>(extraBufferCapacity = 4, onBufferOverflow = BufferOverflow.DROP_OLDEST)

    // Same overflow rule as decodeLagFlow: the newest 4 undelivered speed clamp signals are kept.
    private val speedClampFlow =
        MutableSharedFlow<SpeedClampSignal>(extraBufferCapacity = 4, onBufferOverflow = BufferOverflow.DROP_OLDEST)

    // Times and assembles engine fallback records; each record it produces goes straight to
    // fallbackRecordFlow. syncFallbackReportTimer flushes it when its deadline passes.
    internal val fallbackReportTracker = EngineFallbackReportTracker({ SystemClock.elapsedRealtime() }) { record ->
        fallbackRecordFlow.tryEmit(record)
    }

    // Fallback records held while no surface is mounted. They are released when an active
    // foreground page mounts, and cleared when an inactive page mounts or host state closes.
    private val unmountedFallbacks = UnmountedFallbackBuffer({ SystemClock.elapsedRealtime() })

    // True while at least one video view is attached; reported through
    // PlaybackFirstFrame.surfaceAttached.
    private val videoViewAttachedState = MutableStateFlow(false)


    // Surface mounts keyed by the host's mount object. With no mounts, allMountsBackground answers
    // false, so the player counts as foreground, while syncHostBackground reports the background
    // state as unknown.
    private val surfaceMounts = HashMap<Any, SurfaceMount>()


    // Nested screen transitions. begin and end report surface visibility only when they change the
    // active state.
    private val screenTransitionHolds: ScreenTransitionHolds = ScreenTransitionHolds()

    // Main-looper handler for the drain after an engine switch, the expiry of the prepared switch
    // gateway, the first-frame present check and the prewarm staleness check. closeHostState
    // removes all of its callbacks.
    private val staleDrainHandler = Handler(Looper.getMainLooper())


    // Separate handler for late P2P room attach retries, so closeHostState can drop them on their
    // own.
    private val p2pLateRoomHandler = Handler(Looper.getMainLooper())

    // Attaches a P2P room after startup. Through these callbacks it asks whether the engine is
    // MAO, whether a frame rendered and how much is buffered, and the last two attach and schedule
    // retries.
    private val p2pLateRoom = P2pLateRoomAttacher(
        this,
        ::p2pLateRoomEngineIsMao,
        ::p2pLateRoomFirstFrameRendered,
        ::p2pLateRoomBufferAheadMs,
        ::p2pLateRoomAttach,
        ::p2pLateRoomPostDelayed,
    )


    /**
     * Generation counter for seek requests. An early resume seek records the
     * generation it was issued under, so a newer seek can be told apart from it.
     */
    internal val seekRequestGeneration = atomic(0L)

    // Serializes kernel reads against the kernel release in closeImpl; frame counts, track lists
    // and trace dumps are read through it.
    internal val kernelReleaseGate = KernelReleaseGate()

    // Created on first access, and that access also registers kernelWithdrawListener. Path events
    // are heard only after something has asked for this path.
    internal val kernelRenderPath: KernelRenderPath by lazy {
        GarlenexKernelRenderPath(garlenexPlayer).apply { addListener(kernelWithdrawListener) }
    }

    private val kernelWithdrawListener = object : KernelRenderPath.Listener {
        // Every reported path is copied into the reported render path on the main thread. Only a
        // switch to GL also detaches the GL frame hook and, when a reason is given, reports a
        // possible kernel withdrawal.
        override fun onRenderPathChanged(path: RenderPath, reason: String?) {
            backgroundScope.launch(Dispatchers.Main) {
                updateRenderPathOnly(path.name.lowercase(), reason ?: "kernel")
            }
            if (path != RenderPath.GL) return
            runCatching { kernelGlHook?.invoke() }
            reason?.let(::postKernelWithdrew)
        }

        override fun onRenderPathSwitchFailed(reason: String) {
            // A failed switch is treated like a withdrawal; postKernelWithdrew still checks
            // whether the reason counts.
            postKernelWithdrew(reason)
        }
    }


    // Counts at most one direct-out fallback per play and tells the health store when it does;
    // startPreparedPlayback resets it.
    private val directFallbackOnce: DirectFallbackOnce by lazy {
        DirectFallbackOnce { directOutHealth.onFallback() }
    }

    // Tracks the direct-out handover window. Fallbacks inside it are not counted, and its fallback
    // callback goes to onKernelWithdrew.
    private val directOutHandover = DirectOutHandoverGuard(
        isFinished={isFinishedForDirectOut()},
        emitFallback={onKernelWithdrew(it)},
        isForegroundDrawHot={hasActiveForegroundMount()},
    )


    // Kotlin runs property initializers and init blocks in declaration order, so this block runs
    // before garlenexPlayer is built. The render-path provider is therefore installed before the
    // lazy kernelRenderPath first calls KernelRenderPaths.of.
    init {
        // A GarlenexPlayer owned by one of these players resolves to that player's kernel path;
        // any other object gets NoKernelRenderPath.
        KernelRenderPaths.setProvider { garlenex -> (garlenex as? MyukoGarlenexMediampPlayer)?.kernelRenderPath ?: NoKernelRenderPath }
        AudioDiagProbe.prime(context)
        MaoCachePrewarm.startAsync(context.cacheDir)
        // Applied once per process through an atomic flag; later players skip it.
        ensureHostConfig()
        // Throws TooManyRequestsException when the debug switch is set, which aborts construction.
        // closeImpl then finds fullyConstructed false and skips teardown.
        debugInjectCallbackLimit()
    }


    // The kernel player. Its creation is announced to KernelConstructionGuard here and confirmed
    // in the last init block, after every other initializer has succeeded.
    internal val garlenexPlayer = GarlenexPlayer(context).also { player ->
        KernelConstructionGuard.created(player)
        player.setAudioFocusEnabled(false)
        // Initial preference from the settings lambda. preferredEngineType turns MAO or IJK into
        // AUTO when their native library is missing.
        player.settingsManager.setEnginePreference(preferredEngineType())
        player.settingsManager.setCodecMode(0)
        // The veto returns false, refusing the fallback, only for a MAO target while
        // forceMedia3ForUhd is on; every other target passes.
        player.setFallbackVeto { type -> !(type == EngineType.MAO && forceMedia3ForUhd()) }
        // The fallback manager reads the transport bytes of whichever gateway is current at call
        // time, and gets null when there is none. The wiring result is only logged.
        val transportBound =
            TransportBytesProviderWiring.install(player, EngineFallbackManager::class.java) {
                playbackGateway?.transportBytes()
            }
        logger.i { "GarlenexPlayer event=transport_bytes_provider result=$transportBound" }
        // A false result only logs a warning; construction continues.
        if (!KernelDirectThumbOff.apply(player)) {
            logger.w { "GarlenexPlayer event=direct_thumb_off_miss" }
        }
    }


  // Starts as Empty; updateMediaProperties replaces it with the kernel duration.
  override val mediaProperties = MutableStateFlow<MediaProperties?>(
    MediaProperties.Empty,
  )


  // Published position. Progress callbacks write it through reportedPositionMs; seeks and seamless
  // switches write their target directly, so the target shows before the kernel lands.
  override val currentPositionMillis = MutableStateFlow(0L)


    private val buffering = GarlenexBuffering()

    // Serializes session takeovers; whether a session counts as active is the session tracker's
    // decision.
    internal val playTakeoverGate = GarlenexPlayTakeoverGate(playbackSessionTracker::isActive)


    // Network diagnostics follow the mediamp playback state flow.
    internal val networkDiagnostics =
        ExoPlayerNetworkDiagnostics(playbackStateFlow = playbackState)

    private val downloadSpeed = PlaybackNetworkDownloadSpeed(networkDiagnostics.snapshot, backgroundScope)

    private val mediaMetadataFeature = GarlenexMediaMetadata()

    /** Startup speed hold, driven by the monotonic elapsed-realtime clock. */
    private val startupSpeedHold: StartupSpeedHold = StartupSpeedHold { SystemClock.elapsedRealtime() }

    // The startup hold is passed as a lambda, so the speed feature reads it at each call.
    private val playbackSpeed = GarlenexPlaybackSpeed(garlenexPlayer) { startupSpeedHold }

    private val videoAspectRatio = GarlenexVideoAspectRatio()


    // Features the mediamp layer queries. The getters on these anonymous objects read live player
    // state on every access, so each read reflects the moment it is made.
    override val features = PlayerFeaturesBuilder().run {
        add(PlaybackSpeed, playbackSpeed)
        add(Buffering, buffering)
        add(MediaMetadata, mediaMetadataFeature)
        add(VideoAspectRatio, videoAspectRatio)
        add(DownloadSpeed, downloadSpeed)
        add(PlaybackNetworkDiagnostics, networkDiagnostics)
        add(PlaybackPauseOrigin, object : PlaybackPauseOrigin {
            override val pausedByBuffering: StateFlow<Boolean>
                get() = pausedByBufferingState
        })
        add(PlaybackStartupResumeHint, object : PlaybackStartupResumeHint {
            override val positionBeforeFirstFrameMs: Long
                get() {
                    // After a first frame this reports 0; before it, it reports the requested
                    // start, which EngineFallbackGuard forms from the hint and the request start.
                    if (firstFrameRenderedState.value) return 0L
                    return EngineFallbackGuard.requestedStartPositionMs(startupResumeHintMs, requestStartPositionMs)
                }

            override fun hint(sourceUri: String, positionMs: Long) {
                // With no early-seek options the hint only warms the gateway and arms its recovery
                // budget; maybeEarlyResumeSeek then returns without seeking.
                applyStartupResumeHint(sourceUri, positionMs)
            }

            override fun hintAndSeekAtPrepared(
                sourceUri: String,
                positionMs: Long,
                allowedAtDuration: (Long) -> Boolean,
                seekIfPrepared: Boolean,
                guardPositionMs: Long,
            ) {
                // Arguments are passed by position: seekIfPrepared becomes the accurate flag and
                // guardPositionMs the duration hint of applyStartupResumeHint.
                applyStartupResumeHint(sourceUri, positionMs, allowedAtDuration, seekIfPrepared, guardPositionMs)
            }
        })
        add(PlaybackScreenTransition, object : PlaybackScreenTransition {
            override fun beginScreenTransition() {
                this@MyukoGarlenexMediampPlayer.beginScreenTransition()
            }

            override fun endScreenTransition() {
                this@MyukoGarlenexMediampPlayer.endScreenTransition()
            }
        })
        add(PlaybackFirstFrame, object : PlaybackFirstFrame {
            override val audioOnlyStarted: StateFlow<Boolean>
                get() = firstFramePresentGate.audioOnlyStarted
            override val engineSwitches: StateFlow<Int>
                get() = engineSwitchesState
            override val presented: StateFlow<Boolean>
                get() = firstFramePresentGate.presented
            override val rendered: StateFlow<Boolean>
                get() = firstFrameRenderedState
            override val renderedThisRequest: StateFlow<Boolean>
                get() = requestRenderedState
            override val requestedStartPositionMs: Long
                get() = EngineFallbackGuard.requestedStartPositionMs(startupResumeHintMs, requestStartPositionMs)
            override val surfaceAttached: StateFlow<Boolean>
                get() = videoViewAttachedState
            override val switchCoverShowing: StateFlow<Boolean>
                get() = switchCoverShowingState
        })
        add(PlaybackDecodeLag, object : PlaybackDecodeLag {
            override val events: Flow<DecodeLagSignal>
                get() = decodeLagFlow
        })
        add(PlaybackSpeedClamp, object : PlaybackSpeedClamp {
            override val events: Flow<SpeedClampSignal>
                get() = speedClampFlow
        })
        add(PlaybackEngineInfo, object : PlaybackEngineInfo {
            // Null while the kernel still reports AUTO; otherwise the engine name in lowercase.
            override val activeEngine: String?
                get() = garlenexPlayer.activeEngine.takeIf { it != EngineType.AUTO }?.name?.lowercase()

            // Each setting lambda runs inside runCatching, so one that throws shows as null and
            // does not fail the whole diagnostic.
            override val audioDiag
                get() = AudioDiagProbe.compose(
                    context,
                    runCatching { softwareSpeedEnabled() }.getOrNull(),
                    runCatching { softwareSpeedAlgo() }.getOrNull(),
                    runCatching { enginePreference().name }.getOrNull(),
                    runCatching { directOutEnabled() }.getOrNull(),
                    runCatching { directOutHealth.diagValue() }.getOrNull(),
                    RenderModeStore.state.value?.user?.code,
                )

            override val deviceSdk: Int?
                get() = Build.VERSION.SDK_INT

            override val deviceSoc
                get() = directOutSocLabel

            override val deviceTier
                get() = engineTierLabel()

            override val directOutEligible: Boolean?
                get() = directOutEligibleNow

            // Null until a render path has been reported, so a play without any report shows no
            // count.
            override val directOutFallbacks: Int?
                get() = directOutFallbackCount.takeIf { directOutRenderPath != null }

            override val displayHdrTypes
                get() = displayHdrTypesOf(context)

            override val droppedFrames: Pair<Long, Long>?
                get() {
                    // A fresh pair is cached in lastDroppedFrames. When stats are missing or give
                    // no pair, the cached pair is returned; it stays null until the first success
                    // of the play.
                    val stats = readSplitPathFrameStats()
                    if (stats != null) {
                        val pair = droppedOfTotal(stats)
                        if (pair != null) {
                            lastDroppedFrames = pair
                            return pair
                        }
                    }
                    return lastDroppedFrames
                }

            override val fallbackRecords: Flow<EngineFallbackRecord>
                get() = fallbackRecordFlow

            // Presented and released counts of the current play, or the last ones kept when none
            // are current.
            override val framesPresentedReleased
                get() = playFrameCounts.currentOrLast()

            override val glStall
                get() = glStallTracker.stallValue

            override val glTex
                get() = run {
                    // Reading the texture value first samples a kernel trace, so the value is
                    // current.
                    sampleGlTexFail()
                    glStallTracker.texValue
                }

            override val glWait
                get() = glStallTracker.waitValue

            override val lastSegmentFailed: Boolean
                get() = playbackGateway?.lastSegmentFailed == true

            // A negative start position is reported as null.
            override val lastSegmentServedStartMs: Long?
                get() = playbackGateway?.lastSegmentServedStartMs?.takeIf { it >= 0L }

            override val lastSwitch: PlaybackEngineSwitch?
                get() = lastEngineSwitch

            override val legacyFramesPresentedReleased
                get() = legacyFrameCounts.currentOrLast()

            override val p2p
                get() = P2pHost.diagValue(activeEngine)

            override val pinnedByEarlierFallback: Boolean
                get() = enginePinnedByFallback

            override val renderMode
                get() = RenderPathFollow.reportedMode(RenderModeStore.state.value?.effective?.code, isMedia3Active())

            override val renderModePromptShown: Boolean
                get() = renderModePromptShownThisPlay

            override val renderModeSource: String?
                get() = RenderModeStore.state.value?.takeIf { it.effective != null }?.source

            override val renderModeSwitch: String?
                get() {
                    val value = RenderModeStore.state.value ?: return null
                    val lastSwitch = value.lastSwitch
                    // Only a switch made after this play began is reported: the store's switch
                    // count must exceed the count captured at play start.
                    return if (value.switches > renderModeSwitchesAtStart) lastSwitch else null
                }

            override val renderPath
                get() = RenderPathFollow.reported(directOutRenderPath, isMedia3Active())

            override val splitPathFrameStats: SplitPathFrameStats?
                get() = readSplitPathFrameStats()

            override val streamHdr: Boolean?
                get() = garlenexPlayer.isStreamHdrFlow.value

            override val switchCount: Int
                get() = engineSwitchCount

            override val upstreamUnreachableAgoMs: Long?
                get() = playbackGateway?.upstreamUnreachableAgoMs

            // IDLE, COMPLETED and ERROR count as stopped.
            override val isEngineStopped: Boolean
                get() = garlenexPlayer.state in STOPPED_ENGINE_STATES
        })
        build()
    }


    // Receives kernel events and drives fallback bookkeeping, first-frame gates, startup speed
    // hold, buffering and error publication.
    private val garlenexListener = object : GarlenexPlayerListener {
        override fun onDecodeLagging(windowDropped: Int, rate: Float) {
            publishDecodeLagging(windowDropped, rate)
        }

        override fun onEngineSwitched(from: EngineType, to: EngineType, reason: String) {
            // Both values are read before the first-frame state is reset below, so the fallback
            // position reflects the playback being replaced. The kernel may report a switch to the
            // same engine; only a real change (swapped) resets first-frame state and counters.
            val rendered = firstFrameRenderedState.value
            val positionMs = fallbackPositionMs(rendered)
            val swapped = from != to
            CrashBreadcrumbs.add("engine", "$from->$to $reason")
            if (swapped) {
                // An initialization failure of the attempt's first engine is remembered, so the
                // next single startup round can steer away from it.
                if (from == attemptFirstEngine && reason == "INIT_FAILURE") {
                    attemptInitFailedTo = to
                }
                // The cover is raised only after a first frame, with a view attached on an active
                // foreground page, and is set false when offline. Main.immediate with UNDISPATCHED
                // runs the write inline when already on the main thread.
                if (rendered && attachedVideoViewCount > 0 && hasActiveForegroundMount()) {
                    val offline = runCatching { networkDefinitelyOffline() }.getOrDefault(false)
                    backgroundScope.launch(Dispatchers.Main.immediate, CoroutineStart.UNDISPATCHED) {
                        switchCoverShowingState.value = !offline
                    }
                }
                // The reported render path follows the new engine; null means no change.
                val followed = RenderPathFollow.onEngineSwitched(directOutRenderPath, to == EngineType.MAO)
                if (followed != null) {
                    updateRenderPathOnly(followed, "engine_switch")
                }
                // Leaving MAO detaches the GL frame hook; a hook that throws is ignored.
                if (to != EngineType.MAO) {
                    runCatching { kernelGlHook?.invoke() }
                }
                lastEngineSwitch = PlaybackEngineSwitch(from.name.lowercase(), to.name.lowercase(), reason)
                // Count and observable state move together. Resetting the first-frame state,
                // present gate, video flag, speed hold and stall watch makes the new engine start
                // its own first-frame cycle.
                engineSwitchCount = engineSwitchCount + 1
                engineSwitchesState.value = engineSwitchCount
                firstFrameRenderedState.value = false
                firstFramePresentGate.reset()
                kernelHasVideo.clear()
                startupSpeedHold.onEngineSwitched()
                firstFrameStallWatch.onEngineSwitched()
                // Re-evaluated with the new engine, so the stall timer follows whether a further
                // fallback is possible. The last argument is true when no startup round cap is in
                // force.
                firstFrameStallWatch.onState(
                    playbackState.value == PlaybackState.PLAYING,
                    canEngineFallBack(),
                    firstFrameStallTimeoutMs(),
                    allMountsBackground(),
                    activeStallCapMs == null,
                )
                syncFirstFrameStallTimer()
            }
            // Decided now, while the gateway byte counters and the rendered flag still describe
            // the switch, but acted on only after the stale-event drain below.
            val zeroMediaFallback = swapped && zeroMediaFirstFrameFallback(from, reason, rendered)
            // A swap while definitely offline is checked again after the drain; only if still
            // offline does it publish the offline wait.
            val offlineWait = swapped && systemOffline()
            val visibleToUser = attachedVideoViewCount > 0 && hasActiveForegroundMount()
            // takeExpiryForFallback runs only for a swap visible to the user, because && stops at
            // the first false; it consumes the pin expiry for this fallback.
            fallbackReportTracker.onEngineSwitched(
                from.name.lowercase(),
                to.name.lowercase(),
                reason,
                positionMs,
                enginePinnedByFallback,
                visibleToUser,
                if (enginePinnedByFallback) sessionFallbackPin.pinnedForMs() else null,
                swapped && visibleToUser && sessionFallbackPin.takeExpiryForFallback() != null,
            )
            syncFallbackReportTimer()
            // Returns any error held for this fallback, which is only logged, and records the
            // position the guard should restore once the new engine is ready.
            val heldError = fallbackGuard.onEngineSwitched(positionMs, swapped)
            // A switch ends any pending error hold, so the held error is not published afterwards.
            cancelErrorHold()
            staleDrainGeneration = staleDrainGeneration + 1
            val generation = staleDrainGeneration
            // 主线程排空切换前残留事件;期间又切换过则作废
            staleDrainHandler.post {
                if (generation == staleDrainGeneration) {
                    fallbackGuard.onStaleEventsDrained()
                    // The offline wait wins: when it is published, the zero-media stall is not
                    // checked.
                    if (offlineWait && systemOffline()) {
                        publishOfflineWait(
                            "engine_switched from=${from.name.lowercase()} to=${to.name.lowercase()} reason=$reason"
                        )
                        return@post
                    }
                    if (zeroMediaFallback) {
                        publishZeroMediaFallbackStall(from, to, reason)
                    }
                }
            }
            val viewAttached = attachedVideoViewCount > 0
            val foreground = hasActiveForegroundMount()
            // foreground fills both of the last two parameters; the verdict is only logged.
            val verdict = fallbackPinTracker.onEngineSwitched(
                from == EngineType.MAO,
                swapped,
                to,
                reason,
                viewAttached,
                foreground,
                foreground,
            )
            logger.i {
                "GarlenexPlayer engine switched from=$from to=$to reason=$reason " +
                    "heldError=$heldError positionBeforeSwitch=${positionMs}ms " +
                    "viewAttached=$viewAttached activePage=${surfaceMounts.values.any { it.activePage }} " +
                    "appForeground=${surfaceMounts.values.any { it.appForeground }} " +
                    "mounted=${surfaceMounts.size} pinVerdict=$verdict"
            }
        }

        override fun onGlStall(engine: EngineType?, stalledMs: Long) {
            // A null engine is recorded as -.
            glStallTracker.onGlStall(engine?.name?.lowercase() ?: "-", stalledMs)
            logger.i {
                "GarlenexPlayer event=gl_stall engine=$engine stalledMs=$stalledMs " +
                    "rp=${directOutRenderPath ?: "-"} player=${this@MyukoGarlenexMediampPlayer.hashCode()}"
            }
            // Trace sampling runs later on the main thread.
            backgroundScope.launch(Dispatchers.Main) {
                sampleGlTexFail()
            }
        }

        override fun onHasVideoChanged(hasVideo: Boolean) {
            // A report during the stale-event drain is refused, so the old engine cannot mark the
            // new one as audio-only.
            val ownerAccepted = kernelHasVideo.onReported(hasVideo, fallbackGuard.isDrainingStaleEvents())
            logger.i {
                "GarlenexPlayer event=has_video value=$hasVideo accepted=$ownerAccepted " +
                    "engine=${garlenexPlayer.activeEngine} player=${this@MyukoGarlenexMediampPlayer.hashCode()}"
            }
            // When the kernel reports no video while playing and no frame has rendered, playback
            // counts as audio-only: the present gate is told and the first-frame handler runs with
            // -1 elapsed ms.
            if (ownerAccepted &&
                shouldStartAudioOnly(
                    kernelReportsNoVideo(),
                    playbackState.value == PlaybackState.PLAYING,
                    firstFrameRenderedState.value,
                )
            ) {
                logger.i {
                    "GarlenexPlayer event=audio_only_start by=has_video " +
                        "engine=${garlenexPlayer.activeEngine} player=${this@MyukoGarlenexMediampPlayer.hashCode()}"
                }
                firstFramePresentGate.onAudioOnlyStart()
                onFirstFrameRendered(-1L)
            }
        }

        override fun onKernelSoftwareDecodeSwitched(event: com.garlenex.player.SoftwareDecodeSwitch) {
            logger.i {
                "GarlenexPlayer event=kernel_soft_decode reason=${event.reason} from=${event.fromEngine} " +
                    "to=${event.toEngine} pos=${event.positionMs} detail=${event.detail ?: "-"} " +
                    "player=${this@MyukoGarlenexMediampPlayer.hashCode()}"
            }
            // Passes the reason name on; the outer handler emits the switch at most once per play.
            this@MyukoGarlenexMediampPlayer.onKernelSoftwareDecodeSwitched(event.reason.name)
        }

        override fun onProgress(positionMs: Long, durationMs: Long) {
            // Runs before the position is reported, so a landed seek is no longer held at its
            // target.
            clearPendingSeekIfLanded(positionMs)
            currentPositionMillis.value = reportedPositionMs(positionMs)
            // A non-null result means the hold just ended after heldMs. The user speed is restored
            // only if it differs from the held speed, e.g. a user speed of 2.0 after the hold.
            val heldMs = startupSpeedHold.onProgress(positionMs, speedHoldFirstFrame(), speedHoldNoVideo())
            if (heldMs != null) {
                val userSpeed = playbackSpeed.value
                val heldSpeed = StartupSpeedHold.heldSpeed(userSpeed)
                if (userSpeed != heldSpeed) garlenexPlayer.setSpeed(userSpeed)
                logger.i {
                    "GarlenexPlayer event=startup_speed_hold from=$heldSpeed to=$userSpeed heldMs=$heldMs engine=${garlenexPlayer.activeEngine}"
                }
            }
            // A duration of 0 or less is ignored. A known duration updates the properties only
            // when it differs from the published one; that also refreshes the seek clamp.
            if (durationMs > 0L) {
                val properties = mediaProperties.value
                if (properties != null && properties.durationMillis == durationMs) return
                updateMediaProperties(durationMs)
            }
        }

        override fun onSpeedClamped(requested: Float, clamped: Float, reason: String) {
            publishSpeedClamped(requested, clamped, reason)
        }

        override fun onError(error: GarlenexError) {
            // Order matters: dead-gateway drop, fallback report, MAO crypto route, credential
            // hold, then the guard's swallow, hold or publish decision, with the offline wait, the
            // IJK direct retry and the keep-engine path tried before the generic one.
            if (deadGatewayHeld) {
                logger.i {
                    "GarlenexPlayer event=gateway_dead_error_ignored code=${error.code} " +
                        "player=${this@MyukoGarlenexMediampPlayer.hashCode()}"
                }
                return
            }
            fallbackReportTracker.onEngineError(error.code, error.message)
            // A MAO crypto-unsupported message routes the started source as byterange, so its next
            // start with routing enabled goes to Media3.
            if (isMaoCryptoUnsupported(error.message)) {
                pinSourceAfterMaoCryptoUnsupported()
            }
            // A credential rejection held for source renewal ends handling here; the hold
            // publishes later if renewal does not recover playback.
            if (holdCredentialRejection(error)) return
            // Messages containing Engine fallback failed are not treated as a fresh playback
            // failure.
            val playbackFailed = error is GarlenexError.PlaybackFailed &&
                !error.message.contains("Engine fallback failed")
            val offline = systemOffline()
            // Offline, every error kind except Decode skips the fallback, Unknown included.
            val offlineSkips = playbackFailed && offlineSkipsEngineFallback(offline, error)
            // A fallback needs an AUTO preference and a non-Media3 engine, and is ruled out when
            // the source is failing, a media library is missing or the tail is lost.
            val canFallBack = canEngineFallBack() && !offlineSkips &&
                !isEngineSourceFailing(error.message) &&
                !isEngineMediaLibMissing(error.message) &&
                !isEngineTailLost(error.message)
            // Online Io errors that could fall back keep the current engine, so willFallBack
            // becomes false.
            val keepsEngine = onlineNetworkErrorKeepsEngine(playbackFailed, offline, canFallBack, error)
            val willFallBack = canFallBack && !keepsEngine
            val action = fallbackGuard.onErrorCallback(playbackFailed, willFallBack)
            // When the fallback was skipped because offline, a publish decision becomes the
            // offline wait instead of the raw error.
            if (offlineSkips && action == EngineFallbackGuard.ErrorAction.Publish) {
                publishOfflineWait("engine_error code=${error.code} message=${error.message}")
                return
            }
            // An IJK forced-soft-decode request that got a 4xx from the gateway before its first
            // frame is retried once directly against the source; a started retry ends handling.
            if (action == EngineFallbackGuard.ErrorAction.Publish && !offlineSkips &&
                retryIjkDirectAfterGatewayClientError(error)
            ) {
                return
            }
            if (keepsEngine && action == EngineFallbackGuard.ErrorAction.Publish) {
                publishNetworkErrorKeepEngine(error)
                return
            }
            // A playback failure the guard does not swallow counts against the engine for pinning.
            if (playbackFailed && action != EngineFallbackGuard.ErrorAction.Swallow) {
                fallbackPinTracker.onEngineError(error.message)
            }
            when (action) {
                EngineFallbackGuard.ErrorAction.Swallow -> logger.i {
                    "GarlenexPlayer stale error after engine switch ignored: code=${error.code} " +
                        "message=${error.message} engine=${garlenexPlayer.activeEngine}"
                }
                EngineFallbackGuard.ErrorAction.Hold -> holdErrorForFallback(error)
                EngineFallbackGuard.ErrorAction.Publish -> {
                    cancelErrorHold()
                    // The gateway is kept only when a playback failure will be taken over by a
                    // fallback engine; otherwise it is closed before the error is published.
                    if (!playbackFailed || !willFallBack) {
                        closePlaybackGateway()
                    }
                    publishError(error)
                }
            }
        }

        override fun onFirstFrameRendered(elapsedMs: Long) {
            // Read before the flag flips, so the log and the MAO cache cap can tell a first render
            // from a repeat.
            val wasRendered = firstFrameRenderedState.value
            logger.i {
                "GarlenexPlayer event=first_frame player=${this@MyukoGarlenexMediampPlayer.hashCode()} " +
                    "rp=${directOutRenderPath ?: "-"} direct_face=$directFaceAttached " +
                    "${FirstFrameLogLabel.INSTANCE.of(wasRendered, elapsedMs)} engine=${garlenexPlayer.activeEngine} " +
                    "paused=${playbackState.value == PlaybackState.PAUSED}"
            }
            firstFrameRenderedState.value = true
            requestRenderedState.value = true
            // The speed hold counts from the current position only when a real first frame is
            // recognized; speedHoldSim can hide it for testing.
            if (speedHoldFirstFrame()) {
                startupSpeedHold.onFirstFrame(garlenexPlayer.currentPosition)
            }
            firstFramePresentGate.onVideoFirstFrame()
            scheduleFirstFramePresentCheck()
            // An accurate early seek that still holds presentation gets its 2.5 s timeout once a
            // video frame exists.
            if (firstFramePresentGate.landingHeld) {
                scheduleSeekLandingHoldTimeout(firstFramePresentGate.epoch)
            }
            playFrameCounts.onFirstFrame()
            legacyFrameCounts.onFirstFrame()
            lastRenderedEngine = garlenexPlayer.activeEngine
            // Enforced once per request, on the first render only.
            if (!wasRendered && garlenexPlayer.activeEngine == EngineType.MAO) {
                MaoCacheCap.enforceAsync()
            }
            releaseSingleStartupRoundAfterFirstFrame()
            firstFrameStallWatch.onFirstFrame()
            syncFirstFrameStallTimer()
            cancelDebugPreFirstFrameError()
            debugAudioTrack.onFirstFrame()
            audioTrackController.onFirstFrame(AudioTrackController.episodeKey(playbackCacheScope.get()))
            // A first frame ends the seamless switch; the kernel position is reported from now on.
            seamlessSwitchTargetMs = -1L
            // With rendered true the guard restores a pending position and fallback pin voting
            // runs.
            onEngineReadyAfterSwitch(true)
            refreshAudioTracks()
            fallbackReportTracker.onFirstFrame()
            syncFallbackReportTimer()
            val foreground = hasActiveForegroundMount()
            // The pin tracker may clear earlier votes once MAO renders; the count is only logged.
            val cleared = fallbackPinTracker.onFirstFrameRendered(
                garlenexPlayer.activeEngine == EngineType.MAO,
                attachedVideoViewCount > 0,
                foreground,
                foreground,
            )
            if (cleared > 0) {
                logger.i { "GarlenexPlayer fallback pin votes cleared after MAO first frame: cleared=$cleared" }
            }
        }

        override fun onStateChanged(state: PlayState) {
            // Filters run in order: dead gateway, states after a published error, latched terminal
            // error. Only then is the state applied.
            if (deadGatewayHeld) {
                logger.i {
                    "GarlenexPlayer event=gateway_dead_state_ignored state=$state " +
                        "player=${this@MyukoGarlenexMediampPlayer.hashCode()}"
                }
                return
            }
            // A kernel that comes back after a published error is paused again, and the state is
            // not applied.
            if (publishedErrorRequest.holdsKernelState(state, garlenexPlayer.activeRequestId?.value)) {
                logger.w {
                    "GarlenexPlayer kernel $state after terminal error, pausing again engine=${garlenexPlayer.activeEngine}"
                }
                garlenexPlayer.pause()
                return
            }
            if (terminalErrorLatch.dropsState(state)) {
                logger.w {
                    "GarlenexPlayer event=playing_after_error_dropped code=${terminalErrorLatch.code} " +
                        "engine=${garlenexPlayer.activeEngine} player=${this@MyukoGarlenexMediampPlayer.hashCode()}"
                }
                return
            }
            engineActive = state == PlayState.PLAYING || state == PlayState.BUFFERING
            // A PREPARING or PREPARED stage that the hold treats as a kernel retry restarts
            // playback at 1.0; otherwise the skip reason is logged, at debug level for the first
            // stage.
            if (state == PlayState.PREPARING || state == PlayState.PREPARED) {
                val userSpeed = playbackSpeed.value
                if (startupSpeedHold.onKernelStartupStage(state == PlayState.PREPARED, userSpeed, speedHoldFirstFrame())) {
                    garlenexPlayer.setSpeed(1.0f)
                    logger.i {
                        "GarlenexPlayer event=startup_speed_hold_begin user=$userSpeed start=1.0 reason=kernel_retry state=$state"
                    }
                } else {
                    val skipReason = startupSpeedHold.lastKernelStageSkipReason
                    if (skipReason != null) {
                        if (skipReason == "first_stage") {
                            logger.d { "GarlenexPlayer event=startup_speed_hold_skip reason=$skipReason state=$state" }
                        } else {
                            logger.i {
                                "GarlenexPlayer event=startup_speed_hold_skip reason=$skipReason " +
                                    "source=kernel_retry user=$userSpeed state=$state"
                            }
                        }
                    }
                }
            }
            // Counts as not playing while stale events are drained, so the hold does not count the
            // old engine's time.
            startupSpeedHold.onPlayingChanged(state == PlayState.PLAYING && !fallbackGuard.isDrainingStaleEvents())
            // Only the first PREPARING or PREPARED of an attempt captures the engine; while it is
            // AUTO a later state tries again.
            if (attemptFirstEngine == null && (state == PlayState.PREPARING || state == PlayState.PREPARED)) {
                val activeEngine = garlenexPlayer.activeEngine
                attemptFirstEngine = if (activeEngine == EngineType.AUTO) null else activeEngine
                attemptFirstEngine?.let { CrashBreadcrumbs.add("play", "start $it") }
                attemptFirstEngine?.let { engine ->
                    logger.i {
                        "GarlenexPlayer event=engine_selected player=${this@MyukoGarlenexMediampPlayer.hashCode()} " +
                            "engine=$engine state=$state"
                    }
                }
                // A first engine other than MAO moves the render path off direct output.
                attemptFirstEngine?.takeIf { it != EngineType.MAO }?.let {
                    onNonDirectEngine("engine_select")
                }
            }
            if (state == PlayState.PREPARED && garlenexPlayer.activeEngine == EngineType.MAO) {
                MaoCacheCap.enforceAsync()
            }
            // Adds PREPARING on top of engineActive.
            engineLoading = engineActive || state == PlayState.PREPARING
            logger.d {
                "GarlenexState event=state_changed player=${this@MyukoGarlenexMediampPlayer.hashCode()} " +
                    "garlenexState=$state mediampState=${playbackState.value} engine=${garlenexPlayer.activeEngine}"
            }
            fallbackReportTracker.onState(state.name)
            // Audio-only start is also detected from PLAYING, for kernels that report no video
            // before playing.
            if (shouldStartAudioOnly(kernelReportsNoVideo(), state == PlayState.PLAYING, firstFrameRenderedState.value)) {
                logger.i {
                    "GarlenexPlayer event=audio_only_start by=playing engine=${garlenexPlayer.activeEngine} " +
                        "player=${this@MyukoGarlenexMediampPlayer.hashCode()}"
                }
                firstFramePresentGate.onAudioOnlyStart()
                onFirstFrameRendered(-1L)
            }
            if (state == PlayState.ERROR) {
                // An ERROR that the guard swallows or holds returns before any state mapping, so
                // mediamp never sees it; only Publish goes on.
                when (fallbackGuard.onErrorState(canEngineFallBack())) {
                    EngineFallbackGuard.ErrorAction.Swallow -> {
                        logger.i { "GarlenexState stale ERROR after engine switch ignored" }
                        return
                    }
                    EngineFallbackGuard.ErrorAction.Hold -> {
                        startErrorHold()
                        return
                    }
                    EngineFallbackGuard.ErrorAction.Publish -> Unit
                }
            }
            // COMPLETED during an open MAO stall edge more than 10 s before the end is held as a
            // stall instead of ending playback; buffering is shown off.
            if (state == PlayState.COMPLETED && maoStallEdge.open && !isNearMediaEnd()) {
                maoStallEdgeHeldForEos = true
                buffering.isBuffering.value = false
            } else if (state == PlayState.BUFFERING && !maoStallEdgeHeldForEos &&
                maoStallEdge.handOverToKernelBuffering()
            ) {
                // An open MAO stall edge hands over to kernel BUFFERING: diagnostics record
                // buffering from the stall edge and buffering is shown.
                logger.i {
                    "GarlenexPlayer event=mao_stall_edge handover=kernel_buffering pos_ms=${currentPositionMillis.value}"
                }
                networkDiagnostics.bufferingChanged(true, bufferAheadMsNow(), null, fromStallEdge = true)
                buffering.isBuffering.value = true
            } else {
                // Any other state closes the stall edge, publishing its end unless held for EOS,
                // then maps buffering from the state.
                closeMaoStallEdge()
                updateBufferingState(state)
            }
            if (state == PlayState.PREPARED) {
                // PREPARED publishes the duration, applies the hold's effective speed, marks the
                // kernel prepared and retries the early resume seek, which needs that flag.
                updateMediaProperties(garlenexPlayer.duration)
                garlenexPlayer.setSpeed(startupSpeedHold.effectiveSpeed(playbackSpeed.value))
                kernelPreparedForPlay = true
                maybeEarlyResumeSeek("prepared")
                maybeInjectDebugKernelRetry()
            }
            if (state != PlayState.ERROR) {
                // Any non-ERROR state lets the guard finish its fallback tracking. PLAYING outside
                // a drain also confirms the engine for pinning, prefetch hints and cache
                // retention.
                fallbackGuard.onNonErrorState(state == PlayState.PLAYING)
                if (state == PlayState.PLAYING && !fallbackGuard.isDrainingStaleEvents()) {
                    fallbackPinTracker.onPlaying()
                    PrefetchEngineHint.noteActiveEngine(garlenexPlayer.activeEngine == EngineType.MEDIA3)
                    playbackCacheScope.get()?.let { scope -> MediaCacheRetention.noteWatching(scope) }
                }
                // Once the guard no longer holds, a leftover hold timer is cancelled.
                if (!fallbackGuard.isHolding()) {
                    cancelErrorHold()
                }
                if (state == PlayState.PREPARED || state == PlayState.PLAYING) {
                    onEngineReadyAfterSwitch(false)
                }
            }
            // Computed before playbackState changes below, so the previous state is the one before
            // this transition.
            pausedByBufferingState.value =
                pausedByBufferingAfter(state, playbackState.value, pausedByBufferingState.value)
            val mediampState = state.toMediampPlaybackStateOrNull(playbackState.value)
            if (mediampState != null) {
                // States that map to null leave playbackState unchanged. The seek time stamp is
                // first adjusted with the old and new pause states.
                pendingSeekAtMs = SeekTargetPolicy.atMsOnResume(
                    pendingSeekTargetMs,
                    pendingSeekAtMs,
                    isSeekTtlPaused(playbackState.value),
                    isSeekTtlPaused(mediampState),
                    SystemClock.elapsedRealtime(),
                )
                playbackState.value = mediampState
            }
            syncNoisyPauser()
            // The stall watch is re-evaluated on every applied state, with the current foreground
            // and cap conditions.
            firstFrameStallWatch.onState(
                state == PlayState.PLAYING,
                canEngineFallBack(),
                firstFrameStallTimeoutMs(),
                allMountsBackground(),
                activeStallCapMs == null,
            )
            syncFirstFrameStallTimer()
        }
    }

  // Preload or Foreground. The tail moov hook and tailMoovNetworkAllowed read it;
  // setTailPrefetchPhase changes it and handles the promotion to Foreground.
  @Volatile private var tailPrefetchPhase: TailPrefetchPhase = TailPrefetchPhase.Foreground

    // Uptime of the last buffer-ahead sample taken while playing or buffering; bufferAheadMs
    // ignores a sample older than 2.5 s.
    private var lastLiveBufferAheadAtMs = -4611686018427387904L

    // Rate state for the MP4 buffer estimate; reset whenever the HLS branch or no estimate
    // applies.
    private val mp4LocalRate = Mp4LocalRate()

    // Per-epoch estimate state; reset whenever no estimate applies.
    private val maoBufferEstimateSource = MaoBufferEstimateSource()

    // Uptime of the last buffer_ahead log line, keeping those lines at least 10 s apart.
    private var bufferAheadZeroLoggedAtMs = -4611686018427387904L


    init {
        // Runs after garlenexPlayer exists: registers the listener, starts the process-wide
        // network watch, installs the render mode store and starts the polling coroutines.
        garlenexPlayer.addListener(garlenexListener)
        ensureDefaultNetworkFastWatch(context)
        RenderModeStore.installStore(RenderModePrefsStore(context))
        // UNDISPATCHED runs the collector on the current thread up to its first suspension, so
        // collection has begun when construction returns.
        backgroundScope.launch(start = CoroutineStart.UNDISPATCHED) {
            garlenexPlayer.requestEvents.collect { id -> typedEngineFailoverRequested(id) }
        }
        backgroundScope.launch(Dispatchers.Main) {
            while (isActive) {
                // The stall guard runs only with the feature on, MAO playing after a first frame,
                // an active foreground mount and no seek or source switch marked as in progress.
                val guardActive = MaoStallEdgeSwitch.enabled &&
                    garlenexPlayer.activeEngine == EngineType.MAO &&
                    garlenexPlayer.stateFlow.value == PlayState.PLAYING &&
                    firstFrameRenderedState.value &&
                    hasActiveForegroundMount() &&
                    networkDiagnostics.snapshot.value.recentOperation == PlaybackNetworkOperation.Normal
                if (!maoStallEdgeHeldForEos) {
                    // Released frames are read only while guarding; otherwise onTick gets null.
                    val released = if (guardActive) kernelReleaseGate.read { garlenexPlayer.framesReleasedToSurface() } else null
                    when (maoStallEdge.onTick(SystemClock.elapsedRealtime(), guardActive, released)) {
                        MaoStallEdge.Edge.Start -> publishMaoStallEdge(true)
                        MaoStallEdge.Edge.End -> publishMaoStallEdge(false)
                        null -> {}
                    }
                }
                // Polls every 200 ms while guarding, else every second.
                delay(maoStallPollMs(guardActive, 200L).milliseconds)
            }
        }
        backgroundScope.launch(Dispatchers.Main) {
            while (isActive) {
                val total = mediaProperties.value?.durationMillis ?: 0L
                if (total > 0) {
                    // Buffered position over duration as a percentage, e.g. 45000 of 180000 ms
                    // gives 25; clamped to 0..100 and not updated while the duration is unknown.
                    buffering.bufferedPercentage.value =
                        ((garlenexPlayer.bufferedPositionMs * 100) / total).toInt().coerceIn(0, 100)
                }
                delay(1.seconds)
            }
        }
        backgroundScope.launch(Dispatchers.Main) {
            var trackProbeTick = 0
            var bitrate: Long? = null
            while (isActive) {
                val state = garlenexPlayer.stateFlow.value
                // IDLE and ERROR turn diagnostics off: buffer, bitrate and sampled buffer become
                // null.
                val diag = state != PlayState.IDLE && state != PlayState.ERROR
                val bufferAheadMs = bufferAheadMsNow().takeIf { diag }
                // Only consulted when the kernel reports no buffer ahead; see
                // maoBufferEstimateNow.
                val estimateFromMp4 = maoBufferEstimateNow(bufferAheadMs)
                lastEstimatedBufferAheadMs =
                    nextVetoBufferEstimate(state, lastEstimatedBufferAheadMs, estimateFromMp4)
                // 每 5 次循环才读一次声明码率,其余轮次沿用上次的值
                if (!diag) {
                    bitrate = null
                } else if (trackProbeTick % 5 == 0) {
                    bitrate = kernelReleaseGate.read {
                        garlenexPlayer.mediaTracks
                            .map { it.selected to it.bitrateBps }
                            .selectedTracksBitrateBps()
                    }
                }
                trackProbeTick++
                declaredBitrateBps = bitrate
                // Stored for segment stall events.
                sampledBufferAheadMs = bufferAheadMs
                networkDiagnostics.updatePlayerState(bufferAheadMs, bitrate, estimateFromMp4, lastBufferEstimateFromMp4)
                // Gateway range stats are reported only while diagnostics are on.
                val g = if (diag) playbackGateway else null
                networkDiagnostics.updateGatewayState(
                    g?.rangeActualMediaBps(),
                    g != null && g.rangeNarrowband(),
                )
                delay(1.seconds)
            }
        }
        backgroundScope.launch {
            // Mirrors the kernel's progress flow with the same seek, speed hold and duration
            // handling as onProgress.
            garlenexPlayer.progressFlow.collect { positionMs ->
                clearPendingSeekIfLanded(positionMs)
                currentPositionMillis.value = reportedPositionMs(positionMs)
                startupSpeedHold.onProgress(
                    positionMs,
                    speedHoldFirstFrame(),
                    speedHoldNoVideo(),
                )?.let { heldMs ->
                    val userSpeed = playbackSpeed.value
                    val heldSpeed = StartupSpeedHold.heldSpeed(userSpeed)
                    if (userSpeed != heldSpeed) garlenexPlayer.setSpeed(userSpeed)
                    logger.i {
                        "GarlenexPlayer event=startup_speed_hold from=$heldSpeed to=$userSpeed heldMs=$heldMs engine=${garlenexPlayer.activeEngine}"
                    }
                }
                val durationMs = garlenexPlayer.duration
                if (durationMs > 0 && mediaProperties.value?.durationMillis != durationMs) {
                    updateMediaProperties(durationMs)
                }
            }
        }
    }


    // Decoder-deny patterns last pushed to the kernel.
    @Volatile
    private var lastDecoderDenyPatterns: List<String> = emptyList()

    /** Frame counts of the current play. */
    private val playFrameCounts = FrameCountWindow { splitPathStatsSource.snapshot()?.let { stats -> stats.presented?.let { it to stats.released } } }

    /** Legacy frame count window, restarted per play. */
    private val legacyFrameCounts = FrameCountWindow(::readLegacyFrameCounts)

    // Split-path frame stats parsed from the kernel's stats blob; the frame counters, adaptive
    // control and engine info read it.
    private val splitPathStatsSource =
        SplitPathStatsSource(
            splitPathStatsAdapter = SplitPathStatsAdapter(provider = garlenexPlayer::splitPathStatsBlob),
        )

    // Tracks GL stalls, waits and texture failures for the play; decides whether a GL stall
    // warrants reopening with MAO.
    private val glStallTracker = GlStallTracker()


    // Built on first use, which also installs the prompt quota store into RenderModeStore.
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
                // Prompt mode: none while adaptive rendering is on, gl when the path is promptable
                // and direct output switchable, direct when the user setting allows the direct
                // prompt, otherwise none.
                val renderPath = directOutRenderPath
                when {
                    isAdaptiveOn -> null
                    DirectOutEligibility.isPromptableRenderPath(
                        renderPath,
                        Build.VERSION.SDK_INT,
                        isDirectOutSwitchable,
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


    init {
        backgroundScope.launch {
            // Every playback state change re-syncs the noisy-audio pauser.
            playbackState.collect { syncNoisyPauser() }
        }
    }


    // Proxy-level frame stats: the play-frame count window paired with the split path's late drops.
    private val adaptiveProxyStats: SplitPathStatsSource = SplitPathStatsSource {
        // Without current play frame counts there are no stats; late drops read as 0 when the
        // split path cannot be read.
        val frameCounts = playFrameCounts.current() ?: return@SplitPathStatsSource null
        val droppedLate = runCatching { splitPathStatsSource.snapshot()?.droppedLate }.getOrNull() ?: 0L
        SplitPathFrameStats(frameCounts.first, null, droppedLate, droppedLate)
    }


    private val adaptiveControllerDelegate: Lazy<AdaptiveRenderController> = kotlin.lazy {
        // Built on first use; it samples play frame counts and whether the render path starts with
        // gl.
        AdaptiveRenderController(
            ::playFrameCountsSnapshot,
            { directOutRenderPath?.startsWith("gl") == true },
            { line -> logger.i { "GarlenexPlayer $line player=${hashCode()}" } },
        )
    }

    private val adaptiveController: AdaptiveRenderController
        get() = adaptiveControllerDelegate.value

    internal val directOutHealth: DirectOutHealthStore by kotlin.lazy {
        // Built on first use with the application context.
        DirectOutHealthStore(context.applicationContext)
    }


    // Computed once per player: SoC model (API 31 and up), hardware and board platform.
    private val directOutSocList: List<String> by lazy { computeDirectOutSocList() }


    // Label for logs and diagnostics: a matched weak-GPU SoC, else the first non-blank SoC string
    // in lowercase, else null.
    private val directOutSocLabel: String? by lazy { computeDirectOutSocLabel(directOutSocList) }


    // Main-looper handler for seek-landing hold releases and timeouts; closeHostState clears it.
    internal val seekAtStartReseekHandler: Handler by lazy { Handler(Looper.getMainLooper()) }


    /**
     * 测试用模拟值：为 "novideo" 或 "nofirstframe" 时 [speedHoldFirstFrame] 视为未出画；
     * 为 "novideo" 时 [speedHoldNoVideo] 视为无画面。
     */
    override var speedHoldSim: String? = null

    // Segment stall events from gateways and from the first-frame net-slow hint; DROP_OLDEST keeps
    // the newest 4.
    private val segmentStallFlow =
        MutableSharedFlow<SegmentStall>(extraBufferCapacity = 4, onBufferOverflow = BufferOverflow.DROP_OLDEST)

    // Set by the first kernel soft-decode switch of a play, so later ones are not emitted; reset
    // in startPreparedPlayback.
    private val kernelSoftwareDecodeSwitchedThisOpen = AtomicBoolean(false)


    // Tracks a reason mark that has not been used, so performSeek can mark the next seek as RESUME
    // instead.
    internal val accurateSeekReasonLatch = AccurateSeekReasonLatch()

    // Cache bindings of this player; releasePlaybackCacheBinding removes and releases each, and
    // closeImpl releases any still here.
    internal val playbackCacheBindings: ConcurrentHashMap.KeySetView<PlaybackCacheBinding, Boolean> = ConcurrentHashMap.newKeySet()

    override fun markNextSeekAsQualitySwitch() {
        // Without the kernel method nothing is marked, and the next seek is an ordinary one.
        val call = markSeekReasonCall
        if (call == null) {
            Logger.w { "GarlenexPlayer markNextSeekReason unavailable, quality switch seek not marked" }
            return
        }
        runCatching { call(garlenexPlayer) }
            .onSuccess {
                // Only a successful mark sets the flag that seekToAndAwaitConfirmation reads to
                // prefer an accurate early seek.
                accurateSeekMarked = true
                accurateSeekReasonLatch.onMarked()
                Logger.i { "GarlenexPlayer markNextSeekReason QUALITY_SWITCH" }
            }
            .onFailure {
                Logger.w { "markNextSeekReason failed: ${it::class.simpleName}" }
            }
    }






  // A resume seek issued before the host asks for one. generation lets a later host seek reuse it
  // when nothing newer was issued, and accurate records whether a quality-switch mark went with
  // it.
  class EarlyResumeSeek(
    val targetMs: Long,
    val generation: Long,
    val accurate: Boolean,
  ) {
    /**
     * Set by the analytics callback once the kernel processes the seek; read by the
     * seek-confirmation path, hence volatile.
     */
    @Volatile
    var landed: Boolean = false
  }


    // Owner of a held error: the request's quality label and whether it had rendered. A label
    // differing from the current one at hold expiry marks the error as stale.
    internal class HeldErrorOwner(
        val qualityLabel: String,
        val firstFrameRendered: Boolean,
    )


    // Gateway built ahead of a quality switch for url, with its creation time; reusable for 10 s.
    public class PreparedSwitchGateway(
        public val url: String,
        public val gateway: GarlenexPlaybackGateway,
        public val atElapsedMs: Long,
    )


  // Source for soft-decode prewarming: the uri, and a builder returning the base factory and the
  // upstream cancel callback.
  class SoftDecodePrewarmSource(
    val uri: String,
    val build: () -> Pair<DataSource.Factory, (Thread) -> Unit>,
  )


    // State of one host surface mount, as reported by onSurfaceMountChanged.
    class SurfaceMount(
        val activePage: Boolean,
        val appForeground: Boolean,
        val resumed: Boolean,
    )


    /**
     * Internal MediaData type for [MyukoGarlenexMediampPlayer].
     *
     * Carries the media data together with a suspending play callback.
     */
    class GarlenexData(
        mediaData: MediaData,
        releaseResource: () -> Unit,
        val play: suspend () -> Unit,
    ) : AbstractMediampPlayer.Data(mediaData, releaseResource)


    // Gateway that opened the current play. Unlike playbackGateway, seamless switches do not
    // replace it, so delayed work compares against it to tell whether the same session still runs.
    internal var sessionRootGateway: GarlenexPlaybackGateway? = null

    // Session data source pieces that later gateways of this session reuse.
    private var sessionPrefetchFactory: DataSource.Factory? = null


    private var sessionTailMoovHook: GarlenexPlaybackGateway.TailMoovHook? = null


    private var sessionLateKeySource: GarlenexPlaybackGateway.LateKeySource? = null


  // Set only by the final init block; false means construction threw earlier.
  @Volatile
  private var fullyConstructed = false


    // Hook the host installs to detach the GL frame path; invoked when leaving MAO or switching to
    // GL, and ignored if it throws.
    @Volatile
    private var kernelGlHook: (() -> Unit)? = null

    // Set by the host through setDirectFaceAttached; only logged.
    internal var directFaceAttached = false
        private set


    // 下一次 seek 已被标记为换档寻址
    @Volatile private var accurateSeekMarked = false


    /**
     * 自适应 tick 协程：由 [startAdaptiveTick] 在 [backgroundScope] 中启动，
     * 每 1s 跑一次 [AdaptiveRenderController.onTick]。主开关关闭时
     * [startAdaptiveTick] 不启动 tick 协程。
     */
    private var adaptiveTickJob: Job? = null


    // The selection watch starts once per player, on the first track refresh.
    private var audioSelectionWatchStarted = false

    // Number of buffer_ahead log lines; logging stops at 15, and nothing in this class resets the
    // count.
    private var bufferAheadZeroLogs = 0

  // Source uri routed to Media3 and the reason. applyUhdEngine pins MEDIA3 when the same uri
  // starts again with routing enabled.
  private var byterangeRouted: Pair<String, UnsupportedByterangeKind>? = null


    // Elapsed-realtime start of a credential-rejection hold, or null. cancelErrorHold and hold
    // expiry clear it.
    private var credentialHoldMark: Long? = null

    private var debugKernelRetryInject: DebugKernelRetryInject? = null

    internal var debugPreFirstFrameErrorJob: Job? = null


    // Early resume seek of the current play; reused or dropped by seekToAndAwaitConfirmation and
    // cleared at every play and stop.
    @Volatile
    private var earlyResumeSeek: EarlyResumeSeek? = null


    // Accuracy flag that came with the applied hint; only true when an allowed check came with it.
    @Volatile
    private var earlyResumeSeekAccurate: Boolean = false


    // Duration check that came with the applied hint; null forbids the early seek.
    @Volatile
    private var earlyResumeSeekAllowed: ((Long) -> Boolean)? = null

    // True while the engine preference is pinned to MEDIA3 for the source; seamless switches are
    // declined while it is set.
    private var enginePinnedBySource: Boolean = false

    private var fallbackReportJob: Job? = null


    internal var firstFrameStallJob: Job? = null

    // Set by forceSoftwareDecodeOnNextPlay and consumed by the next playOption whether or not the
    // kernel supports the option.
    private var forceSoftwareDecodeNextPlay = false


    // Error waiting out the fallback hold; published or dropped when the hold expires.
    private var heldError: GarlenexError? = null

    private var heldErrorJob: Job? = null


    // Owner of the held error; null when no quality label was known.
    private var heldErrorOwner: HeldErrorOwner? = null


    // Last host background state, so syncHostBackground logs only changes.
    @Volatile
    private var hostBackground = false

    // Whether this request's option forced software decoding; the IJK direct retry requires it.
    private var hostForcedSoftDecodeThisRequest: Boolean = false

    // Allows one IJK direct retry per session; reset in playOption.
    private var ijkGatewayDirectRetried: Boolean = false


    // Audio track index last applied, or found selected in the kernel; the selection watch skips
    // re-applying it.
    internal var lastAppliedAudioIndex: Int? = null


  // Whether the last buffer read found both kernel buffer and buffered position at 0 or less; such
  // samples are stored as no live buffer.
  private var lastBufferAheadUnreported: Boolean = false

    private var lastBufferEstimateMs: Long? = null

    private var lastBufferTableTag: String? = null


  // Last buffer ahead taken while playing or buffering, or null when the kernel had not reported
  // one.
  @Volatile
  private var lastLiveBufferAheadMs: Long? = null


    /** 最近一次续签结束时是否已换上新源。 */
    @Volatile private var lastSourceRenewalRenewed: Boolean = false


    // Last non-null split-path stats, the fallback of readSplitPathFrameStats.
    @Volatile private var lastSplitPathFrameStats: SplitPathFrameStats? = null

    // Source uri of the last started play; used by byterange routing, cover keys, IJK direct
    // retries and the slow-start host check.
    private var lastStartedSourceUri: String? = null

    // Last visibility hint sent to the kernel; reportSurfaceVisible sends only changes.
    private var lastSurfaceVisibleHint: Boolean? = null

    // Options saved with a hint that cannot apply yet; startPreparedPlayback or
    // applyStartupResumeHint consumes them together with the hint.
    @Volatile
    private var pendingEarlySeekAccurate: Boolean = false

    @Volatile
    private var pendingEarlySeekAllowed: ((Long) -> Boolean)? = null


    // Duration hint saved with the pending hint; firstPlaySeekAtStartOption passes it to the
    // policy.
    @Volatile
    var pendingHintDurationMs: Long = 0L


    /** Source URI and resume position hinted for the next startup. */
    @Volatile private var pendingStartupResumeHint: Pair<String, Long>? = null


    // At most one prepared switch gateway exists; preparing another discards the previous one.
    private var preparedSwitchGateway: PreparedSwitchGateway? = null


    // Set once closeImpl has released the kernel.
    @Volatile private var releasingForDirectOut = false

    // Set for sources that have no lower quality; it suppresses the UHD early timeout.
    private var requestNoLowerQuality: Boolean = false

    // Quality label of the current request; it owns any error held from now on.
    private var requestQualityLabel: String? = null


    // Set when host state closes; seek-at-start reseek work checks it.
    @Volatile
    internal var reseekHostClosed: Boolean = false


    // Duration that bounds seeks, set by updateMediaProperties and 0 for new media; 0 leaves only
    // the lower bound.
    @Volatile
    private var seekClampDurationMs: Long = 0L


    /**
     * (pinned engine, engine to restore) for the single startup round. Released by
     * [releaseSingleStartupRound] only while the pinned engine is still the active
     * preference.
     */
    private var singleRoundEnginePin: Pair<EngineType, EngineType>? = null

    // Part of the armed single startup round, consumed by applySingleStartupRound at the next play
    // of the same uri.
    private var singleStartupRoundPinRendered: Boolean = false

    private var singleStartupRoundStallCapMs: Long? = null


    // Uri of the armed single startup round. A play of another uri discards the round, and several
    // failure paths clear it to cancel the round.
    internal var singleStartupRoundUri: String? = null


    // Armed repeat check, consumed by watchSlowBlockRepeat.
    private var slowBlockRepeatCheck: SlowBlockRepeatCheck? = null


    /** Armed slow-start host check; consumed by [rejectSlowStartSameHost]. */
    private var slowStartHostCheck: SlowStartHostCheck? = null

    // Elapsed time of the last prewarm decision; read once when forced soft decode is set, to log
    // the delay, then set to 0.
    private var softDecodeDecisionAtMs: Long = 0L

    // Source the host offered for soft-decode prewarming.
    internal var softDecodePrewarmSource: SoftDecodePrewarmSource? = null

    // Restart context of the current play after a startup cut; only set when the play had a
    // gateway. Its used flag allows one restart.
    private var startupCutRestart: StartupCutRestart? = null


    // Pending upstream silent give-up; each schedule replaces it, and the give-up itself cancels
    // it.
    private var upstreamSilentGiveUpJob: Job? = null


  companion object {
    /**
     * Process-wide: true while the default network is Wi-Fi or Ethernet. It starts false, so
     * firstFrameStallTimeoutMs uses the slow-network timeout until the watch reports.
     */
    @Volatile
    private var defaultNetworkFast = false


        /**
         * True once the watch has delivered any callback; defaultNetworkFastOrNull returns null
         * until then.
         */
        @Volatile
        private var defaultNetworkKnown = false


    /**
     * Cached result of prewarmMaoNative; two first calls at the same time can both probe.
     */
    @Volatile
    private var maoNativePrewarmResult: Boolean? = null

        /**
         * Tagged logger used by markNextSeekAsQualitySwitch.
         */
        private val Logger: Logger = co.touchlab.kermit.Logger.withTag("MyukoGarlenexMediampPlayer")


    /**
     * Tail moov prefetch pool: no idle core threads, at most 3 workers that exit after 30 s idle.
     * A SynchronousQueue holds no tasks, so a submit while all 3 are busy is rejected by the
     * pool's default policy.
     */
    private val TAIL_MOOV_EXECUTOR = ThreadPoolExecutor(
      0, 3, 30L, TimeUnit.SECONDS, SynchronousQueue(),
    ) { runnable -> newTailMoovExecutorThread(runnable) }


        /**
         * Guards the one-time network callback that cancels preload tail moov fetches.
         */
        private val tailMoovMeteredWatch = AtomicBoolean(false)


    /**
     * Guards the one-time default network watch.
     */
    private val defaultNetworkFastWatch = AtomicBoolean(false)


    /**
     * Single daemon thread for tail moov timers.
     */
    private val TAIL_MOOV_SCHEDULER =
      Executors.newSingleThreadScheduledExecutor { runnable -> newTailMoovSchedulerThread(runnable) }


        /**
         * Reflective call of `GarlenexPlayer.canForceSoftwareDecode()`, or null
         * when the engine has no such no-argument method.
         */
        private val canForceSoftwareDecodeCall: ((GarlenexPlayer) -> Boolean)? by lazy {
            // Resolved once; null when no public no-argument method of that name exists or the
            // lookup fails.
            runCatching {
                val method =
                    GarlenexPlayer::class.java.methods.first {
                        it.name == "canForceSoftwareDecode" && it.parameterTypes.isEmpty()
                    }
                // A non-Boolean return throws at this cast when invoked; canForceSoftwareDecode
                // catches that and answers false.
                val call: (GarlenexPlayer) -> Boolean = { player -> method.invoke(player) as Boolean }
                call
            }.getOrNull()
        }


        private val attachP2pRoomMethod: Method? by lazy {
            runCatching {
                GarlenexPlayer::class.java.methods.firstOrNull { it.name == "attachP2pRoom" }
            }.getOrNull()
        }


        private val attachP2pRoomWorker: ExecutorService by lazy {
            Executors.newSingleThreadExecutor()
        }


        // Reflective call to PlayOption.Builder.forceSoftwareDecode(boolean), or null when the kernel lacks it.
        private val forceSoftwareDecodeOptionCall: ((PlayOption.Builder) -> Unit)? by lazy {
            runCatching {
                // Only an overload taking a primitive boolean is accepted, and the call always
                // passes true.
                val method = PlayOption.Builder::class.java.methods.first {
                    it.name == "forceSoftwareDecode" &&
                        it.parameterTypes.size == 1 &&
                        it.parameterTypes[0] == Boolean::class.javaPrimitiveType
                }
                val call: (PlayOption.Builder) -> Unit = { builder -> method.invoke(builder, true) }
                call
            }.getOrNull()
        }


    /** Parameter types of the kernel's cached-url read, matched reflectively. */
    private val READ_KERNEL_CACHED_URL_PARAMS: Array<Class<*>> =
      arrayOf(String::class.java, String::class.java, java.lang.Long.TYPE)


        private val readKernelCachedUrlCall: ((String, String, Long) -> ByteArray?)? by lazy {
            runCatching {
                val method = MaoPlayerNative::class.java.getMethod(
                    "readKernelCachedUrl",
                    String::class.java,
                    String::class.java,
                    Long::class.javaPrimitiveType,
                )
                val call: (String, String, Long) -> ByteArray? = { url, key, maxBytes ->
                    method.invoke(null, url, key, maxBytes) as ByteArray?
                }
                call
            }.getOrNull()
        }


        internal val markSeekReasonCall: ((GarlenexPlayer) -> Unit)? by lazy { seekReasonCall("QUALITY_SWITCH") }


        private val resumeSeekReasonCall: ((GarlenexPlayer) -> Unit)? by lazy { seekReasonCall("RESUME") }


    /**
     * Kernel states that PlaybackEngineInfo.isEngineStopped counts as stopped.
     */
    private val STOPPED_ENGINE_STATES: Set<PlayState> =
      setOf(PlayState.IDLE, PlayState.COMPLETED, PlayState.ERROR)


    /**
     * Process-wide flag, so only the first player applies the host config.
     */
    private val hostConfigApplied = atomic(false)

        /**
         * Process-wide fallback engine pin shared by every player; see applySessionFallbackEngine.
         */
        private val sessionFallbackPin = EngineFallbackSessionPin<EngineType>()

    /**
     * Upper bound, counted from the hold's start, on how long a credential-rejection hold waits
     * for renewal and then for playback.
     */
    private const val SOURCE_RENEWAL_HOLD_WAIT_CAP_MS = 7_500L

        public val logger: Logger = Logger.withTag("GarlenexPlayer")

        private val LOGGER = PlayerLog.logger(MyukoGarlenexMediampPlayer::class.simpleName)

        private val log = Logger.withTag("GarlenexPlayer")


    private fun cancelPreloadTailMoov(reason: String) {
      // Cancels preload tail moov fetches in flight; logs only when one was cancelled.
      val cancelled = TailMoovStore.shared.cancelPreloadInFlight()
      if (cancelled > 0) {
        logger.i { "GarlenexPlayer 预加载台尾块预取在途撤 count=$cancelled reason=$reason" }
      }
    }


    private fun ensureDefaultNetworkFastWatch(context: Context) {
      // Only the first caller in the process registers the watch.
      if (!defaultNetworkFastWatch.compareAndSet(false, true)) {
        return
      }
      val applicationContext = context.applicationContext
      // 主线程上不直接注册，交给后台守护线程
      if (Looper.myLooper() == Looper.getMainLooper()) {
        val thread = Thread({ registerDefaultNetworkFastWatch(applicationContext!!) }, "zq-netwatch")
        thread.isDaemon = true
        thread.start()
        return
      }
      registerDefaultNetworkFastWatch(applicationContext!!)
    }


    private fun ensureHostConfig() {
      // Once per process; the change sets the P2P filter bypass prefix.
      if (!hostConfigApplied.compareAndSet(false, true)) {
        return
      }
      P2pHost.applyHostConfig { current ->
        current.copy(p2pFilterBypassPrefix = AppContext.SDK_MAO_HTTPS_PREFIX)
      }
    }


        // Lets the MAO, MEDIA3 and IJK engines through and disables none.
        private fun withAllEnginesEnabled(current: SdkConfig): SdkConfig = current.copy(
            engineFallbackEnabled = false,
            enabledEngines = setOf(EngineType.MAO, EngineType.MEDIA3, EngineType.IJK),
            disabledEngines = emptySet(),
        )


        // Cancels the tail moov prefetch once the default network turns metered or is lost.
        private fun ensureTailMoovMeteredWatch(context: Context) {
            // The first call registers; without a connectivity service it gives up without
            // resetting the flag, so later calls do not retry.
            if (!tailMoovMeteredWatch.compareAndSet(false, true)) return
            val manager = context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                ?: return
            runCatching {
                manager.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
                    override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
                        // A default network turning metered, or being lost, cancels preload
                        // fetches; registration failures are only logged.
                        if (!caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)) {
                            cancelPreloadTailMoov("metered")
                        }
                    }

                    override fun onLost(network: Network) {
                        cancelPreloadTailMoov("lost")
                    }
                })
            }.onFailure {
                logger.w { "GarlenexPlayer tail moov network watch failed: ${it::class.simpleName}" }
            }
        }


        private fun isFastTransport(capabilities: NetworkCapabilities): Boolean =
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)


        private fun registerDefaultNetworkFastWatch(context: Context) {
            val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return
            runCatching {
                manager.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
                    override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
                        // Each capability change rewrites the fast flag; loss marks it not fast
                        // but known.
                        defaultNetworkFast = isFastTransport(caps)
                        defaultNetworkKnown = true
                    }

                    override fun onLost(network: Network) {
                        defaultNetworkFast = false
                        defaultNetworkKnown = true
                    }
                })
            }.onFailure {
                logger.w { "GarlenexPlayer first frame network watch failed: ${it::class.simpleName}" }
            }
        }


        // Resolves GarlenexPlayer.markNextSeekReason by reflection; null when the SDK has no such
        // method or its reason enum has no constant with this name.
        internal fun seekReasonCall(reasonName: String): ((GarlenexPlayer) -> Unit)? = runCatching {
            // Takes the first public one-argument markNextSeekReason and the enum constant named
            // reasonName from its parameter type; any failure gives null.
            val method = GarlenexPlayer::class.java.methods.first {
                it.name == "markNextSeekReason" && it.parameterTypes.size == 1
            }
            val reason = method.parameterTypes[0].enumConstants.first { (it as Enum<*>).name == reasonName }
            val call: (GarlenexPlayer) -> Unit = { player -> method.invoke(player, reason) }
            call
        }.getOrNull()


        /** Transport known for the current default network; null until the first callback lands. */
        internal fun defaultNetworkFastOrNull(): Boolean? = if (defaultNetworkKnown) defaultNetworkFast else null


        public fun prewarmDefaultNetworkWatch(context: Context) {
            ensureDefaultNetworkFastWatch(context)
        }


        public fun prewarmMaoCache(context: Context): Boolean =
            MaoCachePrewarm.runOnce(context.applicationContext.cacheDir)


        public fun prewarmMaoNative(): Boolean {
            // Cached after the first call; it also loads the MAO engine class eagerly and logs
            // both timings.
            maoNativePrewarmResult?.let { return it }
            val startMs = SystemClock.elapsedRealtime()
            val nativeAvailable = MaoPlayerNative.isNativeAvailable()
            val nativeMs = SystemClock.elapsedRealtime() - startMs
            val engineClassLoaded = runCatching {
                Class.forName(MaoEngine::class.java.name, true, MaoEngine::class.java.classLoader)
            }.isSuccess
            val engineMs = SystemClock.elapsedRealtime() - startMs - nativeMs
            logger.i {
                "GarlenexPlayer mao_native_prewarm ok=$nativeAvailable ms=$nativeMs engine_class=" +
                    "$engineClassLoaded engine_ms=$engineMs thread=${Thread.currentThread().name}"
            }
            maoNativePrewarmResult = nativeAvailable
            return nativeAvailable
        }


        internal fun syncHostSdkDefaults() {
            // Applies host SDK defaults only when the current config differs from them.
            if (!GarlenexSdkHostDefaults.matches(ConfigManager.config)) {
                P2pHost.applyHostConfig { config -> GarlenexSdkHostDefaults.applyTo(config) }
                logger.i { "GarlenexPlayer event=host_sdk_defaults applied=1" }
            }
        }


        internal fun syncSoftwareSpeedConfig(enabled: Boolean, algo: String) {
            val config = ConfigManager.config
            // Rewrites the config only when the flag or algorithm differs, so plays with unchanged
            // settings do nothing.
            if (config.softwareSpeed != enabled || config.softwareSpeedAlgo != algo) {
                P2pHost.applyHostConfig { current ->
                    current.copy(softwareSpeed = enabled, softwareSpeedAlgo = algo)
                }
                logger.i { "GarlenexPlayer event=soft_speed_config enabled=${if (enabled) 1 else 0} algo=$algo" }
            }
        }
    }


    // Debug level of adaptive rendering; above 0 it turns adaptive rendering on regardless of the
    // setting.
    private fun adaptiveDebugLevel(): Long = PlayerDebugProperties.readLong(context, "")


    // True only when at least one surface mount is registered and none of them is in the app
    // foreground; with no mounts the player is treated as foreground.
    private fun allMountsBackground(): Boolean =
        surfaceMounts.isNotEmpty() && surfaceMounts.values.none { it.appForeground }


    // Recomputes the decoder-deny patterns and pushes them, together with the direct-out kill
    // switch, to the kernel. Failures fall back to no patterns and a disabled direct out.
    private fun applyDecoderDenyPatterns() {
        // A failure computing patterns falls back to none; a failing setRenderPathRules is logged
        // as -1 rules.
        val patterns = runCatching {
            DirectOutDenyRule.decoderDenyPatterns(directOutDenyRules(), currentDirectOutDeviceTraits())
        }.getOrDefault(emptyList())
        lastDecoderDenyPatterns = patterns
        val armed = runCatching {
            garlenexPlayer.setRenderPathRules(DirectOutDenyRule.kernelRulesJson(patterns))
        }.getOrDefault(-1)
        runCatching {
            // The kill switch is the inverse of directOutEnabled, and a failing setting counts as
            // disabled, so the kill is then on.
            garlenexPlayer.setRemoteDirectOutKill(!runCatching { directOutEnabled() }.getOrDefault(false))
        }
        Logger.i {
            "GarlenexPlayer direct_out decoder_deny n=${patterns.size} rules=$armed " +
                "patterns=${patterns.joinToString("|").ifEmpty { "-" }}"
        }
    }


    // Applies the process-wide fallback engine pin while the user preference is AUTO.
    private fun applySessionFallbackEngine() {
        // An expired pin is reported before the current pin is read.
        sessionFallbackPin.checkExpiry()?.let { onSessionFallbackPinExpired(it) }
        val current = sessionFallbackPin.current
        if (current == null) {
            releaseSessionFallbackEngine()
            return
        }
        // Applied only while the effective preference is AUTO. The kernel preference is changed
        // only while it is still AUTO; one already pinned to the same engine by fallback is only
        // logged.
        if (effectiveEnginePreference() == PreferredEngine.AUTO) {
            val settings = garlenexPlayer.settingsManager
            val configuredEngine = settings.enginePreference.value
            if (configuredEngine == EngineType.AUTO ||
                enginePinnedByFallback && configuredEngine == current.engine
            ) {
                Logger.i {
                    "GarlenexPlayer engine pinned by process fallback: engine=${current.engine} " +
                        "fallbackReason=${current.reason} player=${hashCode()}"
                }
                if (configuredEngine == EngineType.AUTO) {
                    settings.setEnginePreference(current.engine)
                    enginePinnedByFallback = true
                }
            }
        }
    }


    private fun armDebugKernelRetryInject() {
        // Re-armed at every play from the debug property; a parsed count of 0 or less leaves it
        // off.
        debugKernelRetryInject = null
        DebugKernelRetryInject.parse(PlayerDebugProperties.readLong(context, ""))
            .takeIf { it > 0 }
            ?.let {
                debugKernelRetryInject = DebugKernelRetryInject(it)
                Logger.i {
                    "GarlenexPlayer event=debug_inject_kernel_retry armed times=$it " +
                        "player=${hashCode()}"
                }
            }
    }


    private fun applyStartupResumeHint(
        sourceUri: String,
        resumeMs: Long,
        earlyResumeSeekAllowed: ((Long) -> Boolean)? = null,
        earlyResumeSeekAccurate: Boolean = false,
        durationMs: Long = 0L,
    ) {
        // A resume position of 0 or less is ignored.
        if (resumeMs <= 0L) {
            return
        }
        val gateway = playbackGateway
        // Applied only while the current gateway serves this source and no frame has rendered yet;
        // otherwise the hint is kept pending.
        if (gateway == null || !gateway.servesSource(sourceUri) || firstFrameRenderedState.value) {
            // Saved for later. The accurate flag survives only with an allowed check, and a
            // negative duration becomes 0.
            pendingStartupResumeHint = sourceUri to resumeMs
            pendingEarlySeekAllowed = earlyResumeSeekAllowed
            pendingEarlySeekAccurate = earlyResumeSeekAccurate && earlyResumeSeekAllowed != null
            pendingHintDurationMs = durationMs.coerceAtLeast(0L)
            return
        }
        // Applied now, so the pending copy is cleared and startPreparedPlayback does not apply it
        // twice.
        pendingStartupResumeHint = null
        pendingEarlySeekAllowed = null
        pendingEarlySeekAccurate = false
        pendingHintDurationMs = 0L
        this.earlyResumeSeekAllowed = earlyResumeSeekAllowed
        this.earlyResumeSeekAccurate = earlyResumeSeekAccurate && earlyResumeSeekAllowed != null
        this.startupResumeHintMs = resumeMs
        // Warm the gateway at the resume point and arm its recovery open budget.
        gateway.warmAt(resumeMs, true)
        gateway.armRecoveryOpenBudget()
        Logger.i { "startup resume hint applied pos=$resumeMs earlySeek=${earlyResumeSeekAllowed != null}" }
        // Tries the early seek at once; if the kernel is not prepared yet, the PREPARED state
        // tries again.
        maybeEarlyResumeSeek("hint")
    }


    private fun applySwitchSeekAtStart(optionBuilder: PlayOption.Builder, sourceUri: String) {
        val pendingHint = pendingStartupResumeHint
        // The policy decides from the force-soft-decode ability, the hint, the source, the last
        // started source and the duration; null leaves the option untouched.
        val action = EarlyResumeSeekPolicy.switchSeekAtStartMs(
            canForceSoftwareDecode(),
            pendingHint?.first,
            pendingHint?.second ?: 0L,
            sourceUri,
            lastStartedSourceUri,
            mediaProperties.value?.durationMillis ?: 0L,
            pendingEarlySeekAllowed,
        ) ?: return
        optionBuilder.startPosition(action)
        Logger.i { "GarlenexPlayer event=switch_seek_at_start pos=$action" }
    }


    // UHD sources and byterange-routed sources pin the engine to Media3. Otherwise a pin set by a
    // previous source is released back to the preferred engine.
    private fun applyUhdEngine(sourceUri: String): Boolean {
        val settings = garlenexPlayer.settingsManager
        val forceUhd = shouldForceMedia3ForUhd(sourceUri)
        // A byterange route applies only to the same uri, with routing enabled and no UHD force.
        val byterange = byterangeRouted?.takeIf {
            !forceUhd && it.first == sourceUri && byterangeRouteEnabled()
        }?.second
        if (forceUhd || byterange != null) {
            if (byterange != null) {
                Logger.i {
                    "GarlenexPlayer event=byterange_route kind=${byterange.token} engine=media3 " +
                        "at=start player=${hashCode()}"
                }
            } else {
                Logger.i { "GarlenexPlayer engine forced media3 for uhd source: player=${hashCode()}" }
            }
            if (settings.enginePreference.value != EngineType.MEDIA3) settings.setEnginePreference(EngineType.MEDIA3)
            enginePinnedBySource = true
            return true
        }
        // A source pin from an earlier source is released back to the preferred engine, which also
        // clears the fallback pin flag.
        if (enginePinnedBySource) {
            enginePinnedBySource = false
            enginePinnedByFallback = false
            settings.setEnginePreference(preferredEngineType())
            Logger.i { "GarlenexPlayer uhd engine pin released: player=${hashCode()}" }
        }
        return false
    }


    // Consumes the pending single startup round once. It only applies to the source it was armed
    // for; on a uri mismatch it is discarded.
    private fun applySingleStartupRound(sourceUri: String) {
        // The armed round is consumed whether or not it applies.
        val activeUri = singleStartupRoundUri ?: return
        val activeCap = singleStartupRoundStallCapMs
        val activePinRendered = singleStartupRoundPinRendered
        singleStartupRoundUri = null
        singleStartupRoundStallCapMs = null
        singleStartupRoundPinRendered = false
        if (activeUri != sourceUri) {
            Logger.i { "GarlenexPlayer single startup round skipped: uri mismatch player=${hashCode()}" }
            return
        }
        activeStallCapMs = activeCap
        val settings = garlenexPlayer.settingsManager
        val authoredEngine = settings.enginePreference.value
        val failedRoundEngine = singleRoundFailedEngine(attemptFirstEngine, attemptInitFailedTo)
        // A null result leaves the preference as authored; see startupRoundEngine.
        val startupEngine = startupRoundEngine(
            authoredEngine,
            activePinRendered,
            lastRenderedEngine,
            failedRoundEngine,
        ) { MaoPlayerNative.isNativeAvailable() }
        Logger.i {
            "GarlenexPlayer single_startup_round: engine=${startupEngine ?: authoredEngine} " +
                "stallCapMs=$activeCap pinRendered=$activePinRendered lastRendered=$lastRenderedEngine " +
                "failedRoundEngine=$failedRoundEngine attemptFirst=$attemptFirstEngine " +
                "initFailedTo=$attemptInitFailedTo player=${hashCode()}"
        }
        // The pin keeps the preference it replaced, so releaseSingleStartupRound can restore it.
        startupEngine?.let {
            settings.setEnginePreference(it)
            // Remembers the pinned engine together with the preference it replaced.
            singleRoundEnginePin = it to authoredEngine
        }
    }


  // Looked up reflectively; null when the player library lacks the method.
  private val attachP2pRoomMethod: Method? by lazy {
    // Looked up with one String parameter; null when absent.
    runCatching { GarlenexPlayer::class.java.getMethod("attachP2pRoom", String::class.java) }.getOrNull()
  }


  private val attachP2pRoomWorker: ExecutorService by lazy {
    // One daemon thread named p2p-late-room runs attaches in order, off the main thread.
    Executors.newSingleThreadExecutor { runnable ->
      Thread(runnable, "p2p-late-room").apply { isDaemon = true }
    }
  }


  private suspend fun awaitSeekConfirmation(
    positionMillis: Long,
    earlyResumeSeek: EarlyResumeSeek? = null,
  ): SeekConfirmationResult {
    // Completes on the kernel's seek-processed event. A newer seek generation gives Superseded, a
    // landing more than 5 s from the target keeps waiting, and a player error gives Failed for the
    // current seek. The listener is added before the seek is issued, so the event cannot be
    // missed.
    return suspendCancellableCoroutine { continuation ->
      val expectedSeekGeneration =
        earlyResumeSeek?.generation ?: seekRequestGeneration.incrementAndGet()
      val listener = object : GarlenexAnalyticsListener {
        override fun onSeekProcessed(eventTime: GarlenexAnalyticsListener.EventTime) {
          val result = if (seekRequestGeneration.value != expectedSeekGeneration) {
            SeekConfirmationResult.Superseded
          } else {
            // A landing outside 5 s leaves the listener attached for the next event.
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
          if (continuation.isActive) continuation.resume(result)
        }

        override fun onPlayerError(eventTime: GarlenexAnalyticsListener.EventTime, error: GarlenexError) {
          garlenexPlayer.removeAnalyticsListener(this)
          if (continuation.isActive) {
            val result = if (seekRequestGeneration.value == expectedSeekGeneration) {
              SeekConfirmationResult.Failed
            } else {
              SeekConfirmationResult.Superseded
            }
            continuation.resume(result)
          }
        }
      }

      // Cancelling the caller removes the listener.
      continuation.invokeOnCancellation {
        garlenexPlayer.removeAnalyticsListener(listener)
      }
      garlenexPlayer.addAnalyticsListener(listener)
      if (earlyResumeSeek != null) {
        // Reusing an early seek: if it has already landed under the same generation, confirm at
        // once; otherwise wait for its event without seeking again.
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
        // A fresh seek tells the guard first, so a pending restore does not undo it.
        fallbackGuard.onExplicitSeek()
        performSeek(positionMillis)
      }
    }
  }


  private fun armDebugPreFirstFrameError() {
    // Debug only: arms a delayed synthetic error before the first frame, replacing any armed one.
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
      runDebugPreFirstFrameError(spec, this)
    }
  }


  private suspend fun awaitSourceRenewalForCredentialHold() {
    // Applies only to a credential hold while a renewal is still running.
    val holdStartedAt = credentialHoldMark ?: return
    if (!sourceRenewalInFlight.value) return

    logger.w {
      "GarlenexPlayer credential hold expired while source renewal in flight, keep holding capMs=$SOURCE_RENEWAL_HOLD_WAIT_CAP_MS"
    }
    // Waits for the renewal within what is left of the 7.5 s cap; the first wait comes 2.5 s into
    // the hold, leaving about 5 s.
    val remainingMs = awaitSourceRenewalForCredentialHoldRemainingMs(holdStartedAt)
    withTimeoutOrNull(remainingMs) {
      sourceRenewalInFlight.first { !it }
    }
    // A renewal still running at the timeout, or one that did not renew, returns so the hold
    // publishes; a successful renewal waits out the rest of the cap for playback.
    if (sourceRenewalInFlight.value || !lastSourceRenewalRenewed) return
    logger.w {
      "GarlenexPlayer source renewed during credential hold, waiting for playback remainingMs=${awaitSourceRenewalForCredentialHoldRemainingMs(holdStartedAt)}"
    }
    val remainingPlaybackWaitMs = awaitSourceRenewalForCredentialHoldRemainingMs(holdStartedAt)
    delay(remainingPlaybackWaitMs)
  }


  // Cap minus time since the hold began, never negative: 6000 ms after the start gives 1500, 9000
  // ms gives 0.
  private fun awaitSourceRenewalForCredentialHoldRemainingMs(holdStartedAt: Long): Long =
    (SOURCE_RENEWAL_HOLD_WAIT_CAP_MS - (SystemClock.elapsedRealtime() - holdStartedAt))
      .coerceAtLeast(0L)


  private fun beginScreenTransition() {
    // Only the outermost begin reports visibility.
    if (screenTransitionHolds.begin()) {
      logger.i { "GarlenexPlayer screen_transition begin" }
      reportSurfaceVisible()
    }
  }


  private fun bufferAheadMsNow(): Long {
    // Also records the live sample for bufferAheadMs while playing or buffering; an unreported
    // sample is stored as null.
    val uncached = readBufferAheadMs()
    val state = garlenexPlayer.stateFlow.value
    val live = state == PlayState.PLAYING ||
      state == PlayState.BUFFERING
    if (live) {
      lastLiveBufferAheadMs = if (lastBufferAheadUnreported) null else uncached
      lastLiveBufferAheadAtMs = SystemClock.uptimeMillis()
    }
    return uncached
  }


  // A fallback is possible only under an AUTO preference and while Media3 is not the active
  // engine.
  private fun canEngineFallBack(): Boolean =
    garlenexPlayer.settingsManager.enginePreference.value == EngineType.AUTO &&
      garlenexPlayer.activeEngine != EngineType.MEDIA3


  // Routing needs no debug engine override, the debug route not off, and the setting on.
  private fun byterangeRouteEnabled(): Boolean =
    debugEngineOverride() == null && !debugByterangeRouteOff() && byterangeRouteMedia3()


    /**
     * Tears down the per-session host state: P2P room, owned tail-moov
     * probes, startup-round state, listener, error hold, timers, handlers,
     * audio helpers and finally the playback gateways.
     */
    private fun closeHostState() {
        // P2P state and its retry callbacks go first, then owned tail probes and startup-round
        // state.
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
        // Restores the preference the single round replaced, if it is still pinned.
        releaseSingleStartupRound()
        playTakeoverGate.close()
        // Once the listener is removed, no kernel callback reaches this player.
        garlenexPlayer.removeListener(garlenexListener)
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
        // Set before the handler is cleared, so a reseek already running sees the host closed.
        reseekHostClosed = true
        seekAtStartReseekHandler.removeCallbacksAndMessages(null)
        noisyPauser.release()
        debugAudioTrack.release()
        audioTrackController.release()
        // Gateways close last, after every timer that could touch them is gone.
        closePlaybackGateway()
    }


    /** Resets the MAO stall edge and publishes the stall end unless it is held for EOS. */
    private fun closeMaoStallEdge() {
        // reset returns End when a stall was open.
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
        // Order: drop the prepared gateway, snapshot the session gateways before the fields are
        // cleared, then close the snapshot.
        discardPreparedSwitchGateway()
        val gateways = sessionGateways()
        playbackGateway = null
        sessionRootGateway = null
        retiredSwitchGateways.clear()
        closeGatewaysOffMain(gateways)
    }


    private fun closeGatewaysOffMain(gateways: List<GarlenexPlaybackGateway>) {
        // Phase 1 closes I/O on the caller's thread, phase 2 releases workers on the shared closer
        // thread. A throwing gateway does not stop the others.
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
            // Logs only when either phase took 16 ms or more.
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
        // Also ends a credential hold.
        credentialHoldMark = null
    }


    private fun clampedSeekTarget(rawPositionMs: Long): Long {
        val duration = seekClampDurationMs
        // Logs only when clamping changed the value, e.g. 90000 against a 60000 ms duration
        // becomes 59000.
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
        val targetMs = pendingSeekTargetMs
        // -1 means no seek is pending.
        if (targetMs < 0L) return
        val pendingExpired =
            SeekTargetPolicy.expired(
                SystemClock.elapsedRealtime() - pendingSeekAtMs,
                isSeekTtlPaused(),
            )
        // Clears when the time-to-live expires, with paused time handled by the policy, or when a
        // positive position lands near the target by EngineFallbackGuard.seekLanded.
        if (pendingExpired ||
            (positionMs > 0L && EngineFallbackGuard.seekLanded(positionMs, targetMs))
        ) {
            pendingSeekTargetMs = -1L
        }
    }


    private fun clearPlaybackErrorDetails() {
        // Called for each new session: error flows, published-error ownership and the terminal
        // latch start over.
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
        // Logs only when a code was latched.
        terminalErrorLatch.clear()?.let { previousCode ->
            logger.i {
                "GarlenexPlayer event=error_latch_cleared code=$previousCode site=$site " +
                    "player=${hashCode()}"
            }
        }
    }


    private fun credentialRefreshUri(uri: String): String =
        if (usesPlaybackGateway(uri)) {
            // Gateway-routed sources are refreshed through the gateway's proxy uri; if the mapping
            // throws, the original uri is used.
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
        // Any value above 0 throws. This runs from the first init block, so the throw aborts
        // construction.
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


    private val softwareDecodeSwitchRelay = SoftwareDecodeSwitchRelay()


    private fun effectiveEnginePreference(): PreferredEngine =
        debugEngineOverride() ?: enginePreference()


    private fun emitSoftwareDecodeSwitch(event: SoftwareDecodeSwitch) {
        Logger.i { "GarlenexPlayer event=soft_decode_switched source=${event.source} reason=${event.reason}" }
        // Relays to softwareDecodeSwitches observers; consumeSoftwareDecodeSwitch acknowledges
        // one.
        softwareDecodeSwitchRelay.emit(event)
    }


    private fun endScreenTransition() {
        // Only the outermost end reports visibility.
        if (screenTransitionHolds.end()) {
            Logger.i { "GarlenexPlayer screen_transition end" }
            reportSurfaceVisible()
        }
    }


    private fun decideDirectOut(): DirectOutDecision {
        val traits = currentDirectOutDeviceTraits()
        // The legacy off switch removes the low-tier flag, the SoC list and the remote allow from
        // the decision input.
        val legacyOff = PlayerDebugProperties.readLong(
            context,
            "",
        ) > 0L
        // Each setting lambda is wrapped, so one that throws gets a fixed default: false, null,
        // LEGACY, 0 or an empty device id.
        val input = DirectOutDecisionInput(
            runCatching { directOutEnabled() }.getOrDefault(false),
            PlayerDebugProperties.readLong(
                context,
                "",
            ) > 0L,
            RenderModeStore.state.value?.override,
            traits,
            directOutHealth.isDenied(),
            runCatching { directOutDenyRules() }.getOrNull(),
            runCatching { directOutDefault() }.getOrDefault(DirectOutDefaultPolicy.LEGACY),
            runCatching { directOutRolloutPct() }.getOrDefault(0),
            runCatching { directOutDeviceId() }.getOrDefault(""),
            !legacyOff && isEngineLowTier,
            if (legacyOff) emptyList() else directOutSocs(),
            PlayerDebugProperties.readLong(
                context,
                "",
            ) > 0L,
            !legacyOff && runCatching {
                DirectOutEligibility.isRemoteAllowed(
                    directOutAllowModels(),
                    directOutAllowSocs(),
                    traits.model,
                    traits.socs,
                )
            }.getOrDefault(false),
        )
        val decision = DirectOutDecision.decide(input)
        Logger.i {
            "GarlenexPlayer direct_out decide src=${decision.defaultSource ?: "-"} " +
                "reason=${decision.reason ?: "-"} user=${input.userMode ?: "auto"} " +
                "default=${input.defaultPolicy} rollout=${input.rolloutPct} " +
                "legacy_off=${if (legacyOff) 1 else 0} " +
                "remote_allow=${if (input.remoteAllowed) 1 else 0} " +
                "low=${if (input.isLowTier) 1 else 0} force=${if (input.debugForce) 1 else 0}"
        }
        return decision
    }


    private fun directOutSocs(): List<String> = directOutSocList


    private fun computeDirectOutSocList(): List<String> {
        // SOC_MODEL requires Android 12 (S).
        val socModel = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            Build.SOC_MODEL.orEmpty()
        } else {
            ""
        }
        val boardPlatform = PlayerDebugProperties.boardPlatform()
        return listOf(
            socModel,
            Build.HARDWARE.orEmpty(),
            boardPlatform.orEmpty(),
        )
    }


    private fun computeDirectOutSocLabel(socList: List<String>): String? {
        // A weak-GPU SoC match wins as the label.
        DirectOutEligibility.matchedWeakGpuSoc(socList)?.let { return it }
        return socList.mapNotNull { soc ->
            soc.trim().lowercase(Locale.ROOT).takeIf { it.isNotEmpty() }
        }.firstOrNull()
    }


    private fun engineTierLabel(): String {
        // Engine tier and device-class tier in lowercase joined by a slash, with ? for a tier that
        // cannot be read.
        val engine = runCatching { EngineSelector.getDeviceTier(context).name.lowercase(Locale.ROOT) }
            .getOrDefault("?")
        val classCache = runCatching { LowEndDeviceProtector.getDeviceTier(context).name.lowercase(Locale.ROOT) }
            .getOrNull()
        return "$engine/${classCache ?: "?"}"
    }


    private fun discardPreparedSwitchGateway() {
        // Cleared before closing, so nothing else can take it.
        val prepared = preparedSwitchGateway ?: return
        preparedSwitchGateway = null
        prepared.gateway.close()
    }


    // 回退记录：在屏的直接发出；不在屏且没有挂载的 surface 时先暂存。
    private fun reportFallbackRecord(record: EngineFallbackRecord) {
        Logger.i {
            "GarlenexPlayer engine_fallback id=${record.id} finished=${record.finished} " +
                "onScreen=${record.onScreen} ${record.extra()}"
        }
        // On-screen records go out at once; off-screen ones are held only while no surface is
        // mounted, otherwise they are not kept.
        if (record.onScreen) {
            fallbackRecordFlow.tryEmit(record)
        } else if (surfaceMounts.isEmpty()) {
            unmountedFallbacks.hold(record)
        }
    }


    private fun firstFrameNetSlowVeto(event: EngineFallbackManager.FallbackEvent): String? {
        // A session already failed as dead vetoes every fallback.
        if (deadGatewayHeld) return "gateway_dead"
        val veto = firstFrameNetSlowWatch.vetoReason(
            event.reason.name,
            event.fromEngine.name,
            firstFrameRenderedState.value,
        )
        // Without a net-slow veto the upstream may still be judged silent, which gives up instead
        // of vetoing.
        if (veto == null) {
            if (upstreamSilentGiveUp(event.reason.name, event.fromEngine.name, "veto")) {
                return "upstream_silent:give_up"
            }
            return null
        }
        // 仅用于日志：会话网关累计的内核媒体字节数，没有网关时为 -1。
        val baselineSegmentData = sessionGateways()
            .takeIf { it.isNotEmpty() }
            ?.sumOf { it.kernelMediaBytes }
            ?: -1L
        // A repeated veto is logged and returned without taking the hint or scheduling a give-up.
        if (!firstFrameNetSlowWatch.lastVetoFresh) {
            Logger.i {
                "GarlenexPlayer event=first_frame_netslow_veto_renew reason=$veto " +
                    "fallbackReason=${event.reason} from=${event.fromEngine} " +
                    "gwBytes=$baselineSegmentData player=${hashCode()}"
            }
            return veto
        }
        // 字节仍在流动的否决不采用网慢信号，也不消费提示。
        val effectiveSignal = firstFrameNetSlowWatch.lastSignal()
            ?.takeUnless { FirstFrameNetSlowWatch.isBytesFlowingVeto(veto) }
        // The hint is taken once per signal, and only for a veto whose bytes are not flowing.
        val hintTaken = effectiveSignal != null && firstFrameNetSlowWatch.takeHint()
        Logger.i {
            "GarlenexPlayer event=first_frame_netslow_veto reason=$veto " +
                "from=${event.fromEngine} to=${event.toEngine} fallbackReason=${event.reason} " +
                "host=${effectiveSignal?.host ?: "-"} " +
                "${effectiveSignal?.segment ?: "-"} " +
                "signalAgeMs=${effectiveSignal?.let { SystemClock.elapsedRealtime() - it.atMs } ?: -1L} " +
                "gwBytes=$baselineSegmentData bytesIdleMs=${
                    sessionGateways().mapNotNull { it.kernelMediaBytesIdleMs }.minOrNull() ?: -1L} " +
                "rendered=${firstFrameRenderedState.value} " +
                "hint=$hintTaken player=${hashCode()}"
        }
        // Every fresh veto schedules the silent give-up.
        scheduleUpstreamSilentGiveUp()
        // 取得提示时发出首帧网慢的分段卡顿事件。
        if (hintTaken && effectiveSignal != null) {
            // A taken hint emits a first-frame net-slow stall with the signal's host, segment, age
            // and rate.
            segmentStallFlow.tryEmit(
                SegmentStall(
                    effectiveSignal.host,
                    effectiveSignal.segment,
                    "first_frame_net_slow",
                    SystemClock.elapsedRealtime() - effectiveSignal.atMs,
                    0L,
                    effectiveSignal.kbps,
                    sampledBufferAheadMs,
                ),
            )
        }
        // A UHD request still without a frame may fail early when bytes are not flowing.
        if (!FirstFrameNetSlowWatch.isBytesFlowingVeto(veto)) reportUhdNetSlowEarlyTimeout(veto)
        return veto
    }


    // Position a fallback should resume from, built from the published position, the rendered
    // flag, the requested start and the seek in flight with its age (0 when none).
    internal fun fallbackPositionMs(
        firstFrameRendered: Boolean = firstFrameRenderedState.value,
    ): Long = EngineFallbackGuard.positionBeforeSwitchMs(
        currentPositionMillis.value,
        firstFrameRendered,
        EngineFallbackGuard.requestedStartPositionMs(
            startupResumeHintMs,
            requestStartPositionMs,
        ),
        pendingSeekTargetMs,
        pendingSeekFromMs,
        if (pendingSeekTargetMs >= 0L) {
            SystemClock.elapsedRealtime() - pendingSeekAtMs
        } else {
            0L
        },
    )





    // 9 s on a fast default network, 12 s otherwise or while unknown, handed with the round's cap
    // to cappedFirstFrameStallTimeoutMs.
    private fun firstFrameStallTimeoutMs(): Long =
        cappedFirstFrameStallTimeoutMs(
            if (defaultNetworkFast) 9_000L else 12_000L,
            activeStallCapMs,
        )


    private fun firstPlaySeekAtStartOption(option: SessionPlayOption): PlayOption {
        // With no pending hint the option is unchanged; otherwise the policy decides whether the
        // hint moves the start position.
        val hint = pendingStartupResumeHint ?: return option.option
        val durationHintMs = pendingHintDurationMs
        val pos = EarlyResumeSeekPolicy.firstPlaySeekAtStartMs(
            decisionQualityLabel = hint.first,
            decisionPositionMs = hint.second,
            requestSourceUri = option.sourceUri,
            startPositionMs = option.option.startPosition,
            gatewayServesSource = option.gateway?.servesSource(hint.first) == true,
            durationHintMs = durationHintMs,
            pendingAllowed = pendingEarlySeekAllowed,
        ) ?: return option.option
        LOGGER.i { "GarlenexPlayer event=first_play_seek_at_start pos=$pos expectedDurationMs=$durationHintMs" }
        return option.option.withRestartStartPosition(pos)
    }


    // Total media bytes the kernel pulled through the session gateways, or null when there are none.
    private fun sessionKernelMediaBytes(): Long? =
        sessionGateways().takeIf { it.isNotEmpty() }?.sumOf { it.kernelMediaBytes }


    // Shortest media-bytes idle time reported by the session gateways.
    private fun sessionKernelMediaBytesIdleMs(): Long? =
        sessionGateways().mapNotNull { it.kernelMediaBytesIdleMs }.minOrNull()


    // Presented and surface-released frame counts, read under the kernel release gate.
    private fun readLegacyFrameCounts() =
        kernelReleaseGate.read { garlenexPlayer.framesPresentedCount() to garlenexPlayer.framesReleasedToSurface() }





    private fun isSeekTtlPaused(): Boolean = isSeekTtlPaused(playbackState.value)


    // On when the debug level or the setting enables it; a throwing setting counts as off.
    private val isAdaptiveOn: Boolean
        get() = adaptiveDebugLevel() > 0L || runCatching(adaptiveEnabled).getOrDefault(false)


    // An active page in the app foreground; being resumed is not required.
    internal fun hasActiveForegroundMount(): Boolean =
        surfaceMounts.values.any { it.activePage && it.appForeground }


    private val isEngineLowTier: Boolean
        get() = runCatching {
            EngineSelector.getDeviceTier(context) == EngineSelector.DeviceTier.LOW
        }.getOrDefault(false)


    private val isDirectOutSwitchable: Boolean
        get() = runCatching {
            // Switchable needs the setting on, no debug off, no deny rule match and no health
            // denial; any throw counts as not switchable.
            directOutEnabled() &&
                PlayerDebugProperties.readLong(context, "") <= 0L &&
                !DirectOutDenyRule.matches(directOutDenyRules(), currentDirectOutDeviceTraits()) &&
                !directOutHealth.isDenied()
        }.getOrDefault(false)


    private fun isFinishedForDirectOut(): Boolean = playbackState.value == PlaybackState.FINISHED


    private fun isMedia3Active(): Boolean = garlenexPlayer.activeEngine == EngineType.MEDIA3


    private fun isNearMediaEnd(): Boolean {
        // An unknown duration counts as near the end, as does any position within 10 s of it: 50 s
        // into a 55 s item is near, 40 s is not.
        val durationMillis = mediaProperties.value?.durationMillis ?: 0L
        return durationMillis <= 0L || durationMillis - currentPositionMillis.value <= 10_000L
    }


    private fun kernelReportsNoVideo(): Boolean = kernelHasVideo.reportsNoVideo


    private fun holdCredentialRejection(error: GarlenexError): Boolean {
        // Held only for credential rejections on non-Media3 engines, while no error is published
        // and the guard agrees. The load failure is reported as a segment failure, so the host can
        // renew the source.
        val status = credentialRejectionStatusOf(error.code, error.message) ?: return false
        if (garlenexPlayer.activeEngine == EngineType.MEDIA3) return false
        if (playbackState.value == PlaybackState.ERROR) return false
        if (!fallbackGuard.holdForCredentialRenewal()) return false

        loadFailures.tryEmit(
            PlayerLoadFailure(
                status,
                PlayerFailedResourceKind.Segment,
                null,
                1,
            ),
        )
        LOGGER.w {
            "GarlenexPlayer credential rejection held for source renewal: " +
                "code=${error.code} status=$status engine=${garlenexPlayer.activeEngine} holdMs=2500"
        }
        holdErrorForFallback(error)
        // Stamped after the hold starts; awaitSourceRenewalForCredentialHold measures from here.
        credentialHoldMark = SystemClock.elapsedRealtime()
        return true
    }


    private fun holdErrorForFallback(error: GarlenexError) {
        val existingJob = heldErrorJob
        // While a hold with an owner runs, later errors are only logged and the first held error
        // is kept. A running hold without an owner has its error replaced, but its timer is not
        // restarted.
        if (existingJob?.isActive == true && heldErrorOwner != null) {
            LOGGER.w {
                "GarlenexPlayer error while held keeps owner: " +
                    "code=${error.code} message=${error.message} owner=${heldErrorOwner?.qualityLabel} current=$requestQualityLabel"
            }
            return
        }
        heldError = error
        heldErrorOwner = requestQualityLabel?.let { HeldErrorOwner(it, firstFrameRenderedState.value) }
        startErrorHold()
        LOGGER.w {
            "GarlenexPlayer error held for possible engine fallback: " +
                "code=${error.code} message=${error.message} engine=${garlenexPlayer.activeEngine} quality=$requestQualityLabel"
        }
    }


    private fun loadTimelineThroughGateway(gateway: GarlenexPlaybackGateway): List<Double>? {
        // Declared durations are converted to seconds, e.g. [6000, 4500] ms gives [6.0, 4.5].
        val declared = gateway.mediaSegmentDurationsMs()?.takeIf { it.isNotEmpty() }
        if (declared != null) {
            return declared.map { it / 1_000.0 }
        }
        // Otherwise the gateway's playback uri is fetched as a playlist.
        val manifest = readLocalManifest(gateway.playbackUri) ?: return null
        // A master playlist with one variant has that variant fetched and its text discarded; the
        // durations are then asked of the gateway again.
        if (gateway.mediaSegmentDurationsMs().isNullOrEmpty()) {
            val variantRef = GarlenexPlaybackGateway.singleVariantUriOrNull(manifest) ?: return null
            val variantUrl = URI(gateway.playbackUri).resolve(variantRef).toString()
            readLocalManifest(variantUrl) ?: return null
        }
        return gateway.mediaSegmentDurationsMs()
            ?.takeIf { it.isNotEmpty() }
            ?.map { it / 1_000.0 }
    }


    // Debug mode 0 sets forceLocal false, log sets renewRejectFirst false, and any other value
    // uses the defaults.
    private fun hlsTrickleConfig(): HlsTrickleConfig = when (debugGatewayHlsTrickleMode()) {
        "0" -> HlsTrickleConfig(forceLocal = false)
        "log" -> HlsTrickleConfig(renewRejectFirst = false)
        else -> HlsTrickleConfig()
    }




    /**
     * Estimates how far buffered data reaches ahead of the playhead from the gateway's
     * HLS snapshot, or its MP4 snapshot when no HLS snapshot exists. Any other input
     * resets the estimate state and yields null.
     */
    private fun maoBufferEstimateNow(reportedBufferMs: Long?): Long? {
        lastBufferEstimateFromMp4 = false
        // Only when the kernel reports a non-null buffer of 0 or less; a null report (idle or
        // error) resets the estimate state.
        if (reportedBufferMs != null && reportedBufferMs <= 0L) {
            val currentPosition = garlenexPlayer.currentPosition
            val hlsSnapshot = playbackGateway?.hlsBufferSnapshot()
            // An HLS snapshot is preferred and resets the MP4 rate.
            if (hlsSnapshot != null) {
                mp4LocalRate.reset()
                val estimate = MaoBufferEstimate.estimateAheadMs(currentPosition, hlsSnapshot.segments)
                lastBufferEstimateMs = estimate
                lastBufferTableTag = hlsSnapshot.tableTag
                return maoBufferEstimateSource.tick(hlsSnapshot.epoch, estimate)
            }
            val mp4Snapshot = playbackGateway?.mp4BufferSnapshot()
            // The MP4 rate ticks even without a snapshot; the estimate is null then.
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
        // Only on the main thread, once the kernel is prepared, with no early seek yet, and
        // outside a fallback hold or drain.
        if (Looper.myLooper() != Looper.getMainLooper() || !kernelPreparedForPlay || earlyResumeSeek != null ||
            fallbackGuard.isHolding() || fallbackGuard.isDrainingStaleEvents()
        ) {
            return
        }
        val startupResumeHintMs = startupResumeHintMs
        // Without an allowed check from the hint there is no early seek.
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
            val markSeekReasonCall = markSeekReasonCall
            // An accurate seek counts only when the kernel accepted the reason mark.
            markSeekReasonCall != null && runCatching { markSeekReasonCall(garlenexPlayer) }.isSuccess
        } else {
            false
        }
        if (accurate) {
            accurateSeekReasonLatch.onMarked()
        }
        // A new generation makes confirmations of older seeks superseded.
        val seek = EarlyResumeSeek(clampedSeekTarget, seekRequestGeneration.incrementAndGet(), accurate)
        earlyResumeSeek = seek
        // An accurate seek holds first-frame presentation until it lands; -1 means no hold. If a
        // video frame already rendered, the 2.5 s timeout starts now; otherwise
        // onFirstFrameRendered starts it.
        val hold = if (accurate) firstFramePresentGate.holdForSeekLanding() else -1
        if (hold >= 0 && firstFramePresentGate.videoFrameRendered) {
            scheduleSeekLandingHoldTimeout(hold)
        }
        watchEarlyResumeSeekLanding(seek, resumePos = hold)
        fallbackGuard.onExplicitSeek()
        logger.i {
            "GarlenexPlayer event=early_resume_seek site=$site target=$clampedSeekTarget durationMs=$duration " +
                "accurate=$accurate hold=${hold >= 0}"
        }
        performSeek(clampedSeekTarget)
    }


    private fun maybeInjectDebugKernelRetry() {
        // Debug only: consumes one armed injection when its conditions hold.
        val inject = debugKernelRetryInject ?: return
        if (!inject.consume(firstFrameRenderedState.value, garlenexPlayer.activeEngine == EngineType.MAO)) {
            return
        }
        logger.w {
            "GarlenexPlayer event=debug_inject_kernel_retry fired code=-9011 left=${inject.left} " +
                "engine=${garlenexPlayer.activeEngine} player=${hashCode()}"
        }
        backgroundScope.launch(Dispatchers.Main) {
            // Re-checked on the main thread, because the injection, frame or engine may have
            // changed.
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


    // Builds a gateway for url, wired to this player's state and callbacks. The Ref is filled
    // after construction, so callbacks compare their own gateway with playbackGateway; a callback
    // that fires before that sees null.
    @Throws(IOException::class)
    private fun newPlaybackGateway(
        url: String,
        dataSourceFactory: DataSource.Factory,
        onWorkerThread: (Thread) -> Unit,
        keyDataSourceFactory: DataSource.Factory? = null,
        lateKeySource: GarlenexPlaybackGateway.LateKeySource? = null,
        tailMoovHook: GarlenexPlaybackGateway.TailMoovHook? = null,
    ): GarlenexPlaybackGateway {
        val gatewayRef = Ref.ObjectRef<GarlenexPlaybackGateway>()
        // Scope resolved from url once; cache keys use it with its generation at lookup time.
        val scope = MediaCacheScopeRegistry.scopeFor(url)
        val config = hlsTrickleConfig()
        val shared = TrickleTrippedHosts.shared
        val rangePrefetch = !debugGatewayRangePrefetchOff()
        val openRetry = !debugGatewayOpenRetryOff()
        val prefetchWorkers = debugPrefetchWorkers()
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
        // Filled only after construction returns.
        gatewayRef.element = gateway
        // Diagnostics look up key uris through the most recently built gateway.
        networkDiagnostics.setKeyUriLookup(gatewayRef.element::lookupKeyUri)
        return gatewayRef.element
    }


    /**
     * The kernel's request-scoped events: an error of the active request is where the kernel
     * hands the request to its engine fallback; it is logged with the engine it failed on. Events
     * of other requests are left to the listener's stale-request handling.
     */
    private fun typedEngineFailoverRequested(event: RequestScopedPlayEvent) {
        // Only errors of the active request are logged; other events are left to the listener.
        if (event !is RequestScopedPlayEvent.Error) return
        if (event.requestId != garlenexPlayer.activeRequestId) return
        logger.i {
            "GarlenexPlayer event=typed_engine_failover request=${event.requestId} " +
                "engine=${garlenexPlayer.activeEngine} error=${event.error::class.simpleName} player=${hashCode()}"
        }
    }

    // What the gateway reads from the player, and what it reports back. Reports from a gateway
    // that is no longer the current one are dropped.

    private fun gatewayPositionMs(): Long = garlenexPlayer.currentPosition

    private fun gatewayIsPlaying(): Boolean = garlenexPlayer.stateFlow.value == PlayState.PLAYING

    private fun gatewayIsBuffering(): Boolean = garlenexPlayer.stateFlow.value == PlayState.BUFFERING

    private fun gatewayFirstFrameRendered(): Boolean = firstFrameRenderedState.value

    private fun gatewaySeekGeneration(): Int = seekRequestGeneration.value.toInt()

    private fun gatewayNetworkFast(): Boolean? = defaultNetworkFast()

    /** Before the first frame a segment may take the in-flight deadline; after it, the window. */
    private fun gatewayStallBudgetMs(): Long? {
        // Before the first frame a segment may take the in-flight deadline, after it the window;
        // null when thresholds cannot be read.
        val thresholds = runCatching { segmentStallThresholds() }.getOrNull() ?: return null
        return if (firstFrameRenderedState.value) thresholds.windowMs else thresholds.inFlightMs
    }

    private fun onGatewayOpenError(gatewayRef: Ref.ObjectRef<GarlenexPlaybackGateway>, error: IOException) {
        handleGatewayFailure(gatewayRef, error)
    }

    private fun onGatewayRangeFetch(host: String, bytes: Long, elapsedMs: Long) {
        // Range fetches are recorded as successful host samples.
        networkDiagnostics.record(HostRequestSample(host, bytes, elapsedMs, null, false))
    }

    private fun onGatewaySegmentLoaded(host: String, bytes: Long, elapsedMs: Long) {
        // Segment loads are recorded the same way.
        networkDiagnostics.record(HostRequestSample(host, bytes, elapsedMs, null, false))
    }

    private fun onGatewayKeyLoaded(host: String, elapsedMs: Long) {
        logger.d { "GarlenexPlayer event=gateway_key_loaded host=$host ms=$elapsedMs" }
    }

    private fun onGatewayOpenRetry(host: String, attempt: Int) {
        logger.i { "GarlenexPlayer event=gateway_open_retry host=$host attempt=$attempt" }
    }

    private fun onGatewayHostTripped(host: String) {
        logger.w { "GarlenexPlayer event=gateway_host_tripped host=$host" }
    }

    private fun onGatewayPrefetchStarted(positionMs: Long) {
        logger.d { "GarlenexPlayer event=gateway_warm_start pos=$positionMs" }
    }

    private fun onGatewayPrefetchFinished(positionMs: Long, ok: Boolean) {
        logger.d { "GarlenexPlayer event=gateway_warm_done pos=$positionMs ok=$ok" }
    }

    private fun onGatewayReadTimeout(host: String) {
        // A read timeout is recorded as a failed sample with no bytes.
        networkDiagnostics.record(HostRequestSample(host, 0L, 0L, null, true))
        logger.w { "GarlenexPlayer event=gateway_read_timeout host=$host" }
    }

    private fun onGatewayManifestRejected(gatewayRef: Ref.ObjectRef<GarlenexPlaybackGateway>, message: String) {
        // Only the current gateway's rejection is logged.
        if (playbackGateway !== gatewayRef.element) return
        logger.w { "GarlenexPlayer event=gateway_manifest_rejected $message" }
    }

    private fun onGatewayUnsupportedByterange(gatewayRef: Ref.ObjectRef<GarlenexPlaybackGateway>, kind: UnsupportedByterangeKind) {
        // Routing runs on the main thread and only for the gateway that is still current then.
        backgroundScope.launch(Dispatchers.Main) {
            val gateway = gatewayRef.element ?: return@launch
            if (playbackGateway !== gateway) return@launch
            routeUnsupportedByterange(gateway, kind)
        }
    }

    private fun onGatewaySegmentStall(gatewayRef: Ref.ObjectRef<GarlenexPlaybackGateway>, stall: SegmentStall) {
        if (playbackGateway !== gatewayRef.element) return
        // The stall is stamped with the last sampled buffer ahead.
        segmentStallFlow.tryEmit(stall.copy(bufferAheadMs = sampledBufferAheadMs))
    }

    private fun onGatewaySegmentFailure(gatewayRef: Ref.ObjectRef<GarlenexPlaybackGateway>, host: String, segment: String, reason: String) {
        if (playbackGateway !== gatewayRef.element) return
        // A failed host joins the session set the slow-start host check reads.
        sessionFailedHosts.add(host)
        networkDiagnostics.record(HostRequestSample(host, 0L, 0L, null, true))
        logger.w { "GarlenexPlayer event=gateway_segment_failed host=$host reason=$reason" }
    }

    private fun onGatewaySegmentRetry(gatewayRef: Ref.ObjectRef<GarlenexPlaybackGateway>, host: String, segment: String, reason: String) {
        if (playbackGateway !== gatewayRef.element) return
        logger.i { "GarlenexPlayer event=gateway_segment_retry host=$host reason=$reason" }
    }

    private fun onGatewaySegmentRecovered(gatewayRef: Ref.ObjectRef<GarlenexPlaybackGateway>, host: String, segment: String, reason: String) {
        if (playbackGateway !== gatewayRef.element) return
        logger.i { "GarlenexPlayer event=gateway_segment_recovered host=$host reason=$reason" }
    }

    private fun onGatewayHostRecovered(gatewayRef: Ref.ObjectRef<GarlenexPlaybackGateway>, host: String) {
        if (playbackGateway !== gatewayRef.element) return
        // Recovery removes the host again.
        sessionFailedHosts.remove(host)
    }

    private fun onTailMoovHookEvent(event: String) {
        logger.i { "GarlenexPlayer $event player=${hashCode()}" }
    }

    // Cache lookups of the gateway, in the playback cache of the source's scope.

    private fun cacheKeyInScope(scope: MediaCacheScope?, key: String): String =
        mediaCacheKeyOf(key, scope, scope?.let { MediaCacheScopeRegistry.generationOf(it) } ?: 0, currentMediaCacheGeneration()) ?: key

    private fun isCachedForSource(url: String, key: String): Boolean {
        // Checks whether one byte at offset 0 is in the playback cache; no cache provider means
        // not cached.
        val caches = AndroidVideoCacheProvider.get(context) ?: return false
        return caches.playbackCache.isCached(key, 0L, 1L)
    }

    private fun readCachedForSource(url: String, key: String, offset: Long): InputStream? {
        val caches = AndroidVideoCacheProvider.get(context) ?: return null
        // A cache source is opened at offset only when the byte there is cached; the returned
        // stream closes it.
        if (!caches.playbackCache.isCached(key, offset, 1L)) return null
        val source = CacheDataSource.Factory().setCache(caches.playbackCache).createDataSource()
        source.open(DataSpec.Builder().setUri(url).setKey(key).setPosition(offset).build())
        return object : InputStream() {
            override fun read(): Int {
                val one = ByteArray(1)
                // Single-byte read through the array read: -1 at end, else the byte as 0..255.
                return if (read(one, 0, 1) <= 0) -1 else one[0].toInt() and 0xff
            }

            override fun read(b: ByteArray, off: Int, len: Int): Int {
                val n = source.read(b, off, len)
                // Media3 signals end of input with C.RESULT_END_OF_INPUT, which becomes the
                // stream's -1.
                return if (n == C.RESULT_END_OF_INPUT) -1 else n
            }

            override fun close() = source.close()
        }
    }

    // Debug slow inject: armed while the debug property holds a valid inject.

    private fun isSlowInjectArmed(): DebugSlowInject? = debugGatewayInjectSlow()

    private fun slowInjectPositionMs(): Long = garlenexPlayer.currentPosition

    private fun slowInjectDurationMs(): Long = garlenexPlayer.duration

    private fun slowInjectIsPlaying(): Boolean = garlenexPlayer.stateFlow.value == PlayState.PLAYING

    private fun onSlowInjected(delayMs: Long, kibPerSec: Long) {
        logger.i { "GarlenexPlayer event=debug_slow_inject delayMs=$delayMs kibPerSec=$kibPerSec" }
    }


    // Gateway factory of the current session; null before the first play, and then seamless
    // switches and prepared gateways are not offered.
    private var sessionGatewayFactory: DataSource.Factory? = null


    internal fun noteMaoCacheKeepLeave(scope: MediaCacheScope? = null) {
        // Leaving the current scope records MAO cache keep at the current position; a scope with
        // the same episode key is not a leave.
        val current = playbackCacheScope.get() ?: return
        // 同一集内的切换不算离开
        if (scope != null && current.episodeKey == scope.episodeKey) {
            return
        }
        MaoCacheKeep.noteLeave(current, keepSourceUri.get(), currentPositionMillis.value)
    }


    private fun obtainPreparedSwitchGateway(url: String): GarlenexPlaybackGateway? {
        // Builds or reuses a gateway for an upcoming quality switch; only one is kept, for 10 s.
        val sessionGatewayFactory = sessionGatewayFactory ?: return null
        if (usesPlaybackGateway(url) && GarlenexPlaybackGateway.isKernelSafeUri(url)) {
            val elapsedRealtime = SystemClock.elapsedRealtime()
            // 复用近期为同一 URL 预建的 gateway
            val prepared = preparedSwitchGateway
            // Reused when the same url was prepared 0 to 10 s ago.
            if (prepared != null &&
                preparedSwitchGatewayReusable(prepared.url, url, elapsedRealtime - prepared.atElapsedMs)
            ) {
                return prepared.gateway
            }
            discardPreparedSwitchGateway()
            val sessionCancelUpstream = sessionCancelUpstream
            runCatching {
                newPlaybackGateway(
                    url,
                    sessionGatewayFactory,
                    { thread: Thread? ->
                        if (thread != null) {
                            sessionCancelUpstream?.invoke(thread)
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
                        // Expiry discards the gateway only if this instance is still held.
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
        // Skipped while stale events drain. The position is restored on PREPARED or PLAYING
        // (rendered false) and on first frame; pin voting only runs after a first frame.
        if (fallbackGuard.isDrainingStaleEvents()) {
            return
        }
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
        // No vote means the rendered engine is not a fallback candidate.
        val vote = fallbackPinTracker.onFallbackEngineRendered() ?: return
        val pinned = vote.pinned
        // Reports whether this render created a new pin.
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
        // Logs the delay from the prewarm decision to the forced soft-decode option once, then
        // clears it.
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
        // One counted direct fallback per play; later withdrawals are ignored.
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
        // Withdrawals during the handover are not counted; the report still marks the path as gl.
        if (directOutHandover.inHandover) {
            Logger.i { "GarlenexPlayer direct_out fallback_not_counted why=handover reason=" + (reason ?: "-") }
        }
        onDirectOutReport("gl", reason, count)
    }


    private fun onNonDirectEngine(why: String) {
        // Detach the GL frame hook as soon as the engine leaves the direct-out path.
        runCatching { kernelGlHook?.invoke() }
        // The render path follows on the main thread.
        backgroundScope.launch(Dispatchers.Main) {
            val renderPath = RenderPathFollow.onEngineSwitched(directOutRenderPath, false)
            if (renderPath != null) {
                updateRenderPathOnly(renderPath, why)
            }
        }
    }


    private fun onRequestScopedEvent(event: RequestScopedPlayEvent, isCurrentRequest: Boolean) {
        // A new request clears the published error unless that error belongs to it.
        if (playbackSessionTracker.onRequestEvent(event, isCurrentRequest) &&
            !publishedErrorRequest.keepsErrorOn(event.requestId.value)
        ) {
            // Error flows clear only when the tracker accepts the event and the published error
            // does not belong to its request.
            lastErrorKind.value = null
            mutableLastError.value = null
        }
    }


    private fun onSessionFallbackPinExpired(expiry: EngineFallbackPinExpiry<EngineType>) {
        Logger.i {
            "GarlenexPlayer fallback pin expired: engine=${expiry.pin.engine} fallbackReason=${expiry.pin.reason}" +
                " pinnedFor=${expiry.pinnedForMs}ms player=${hashCode()}"
        }
        reportFallbackPinEvent("expired", expiry.pin, "pinnedForMs=${expiry.pinnedForMs}")
        fallbackReportTracker.onPinExpired(
            expiry.pin.engine.name.lowercase(Locale.ROOT),
            expiry.pin.reason,
            engineFallbackSourceHost(expiry.pin.sourceKey),
            expiry.pinnedForMs,
        )
    }


    // Whether the active engine is Mao; null while the engine is still AUTO.
    private fun p2pLateRoomEngineIsMao(): Boolean? =
        when (garlenexPlayer.activeEngine) {
            // Null while the kernel has not settled on an engine.
            EngineType.AUTO -> null
            EngineType.MAO -> true
            else -> false
        }


    private fun p2pLateRoomFirstFrameRendered(): Boolean = firstFrameRenderedState.value


    private fun p2pLateRoomBufferAheadMs(): Long = bufferAheadMsNow()


    // Returns null when the player has no attachP2pRoom method, else whether the attach was scheduled.
    private fun p2pLateRoomAttach(room: String): Boolean? {
        // Null when the method is missing, false when submitting to the worker failed; the call
        // itself runs on the worker and only logs its result.
        val method = attachP2pRoomMethod ?: return null
        val player = garlenexPlayer
        return runCatching {
            attachP2pRoomWorker.execute { attachP2pRoomOnWorker(method, player, room) }
        }.isSuccess
    }


    private fun attachP2pRoomOnWorker(method: Method, player: GarlenexPlayer, room: String) {
        runCatching { method.invoke(player, room) as? Boolean }
            .onSuccess { result ->
                Logger.i { "GarlenexPlayer attachP2pRoom result=$result room=$room" }
            }
            .onFailure { e ->
                Logger.w { "GarlenexPlayer attachP2pRoom failed: ${e::class.simpleName}" }
            }
    }


    private fun p2pLateRoomPostDelayed(delayMs: Long, block: () -> Unit) {
        // Retries run on the main looper and are cleared with the handler when host state closes.
        p2pLateRoomHandler.postDelayed({ block() }, delayMs)
    }


    internal fun packedAudioSourceStarting(): Boolean {
        // True only on Media3 when the last started uri was routed for packed audio.
        if (garlenexPlayer.activeEngine == EngineType.MEDIA3) {
            val routed = byterangeRouted
            if (routed != null) {
                val (uri, kind) = routed
                if (kind == UnsupportedByterangeKind.PackedAudio && uri == lastStartedSourceUri) {
                    return true
                }
            }
        }
        return false
    }


    internal fun performSeek(targetMs: Long) {
        // Common seek path for user seeks, early resume seeks and position restores; it ends any
        // seamless switch report.
        seamlessSwitchTargetMs = -1L
        val elapsedRealtime = SystemClock.elapsedRealtime()
        // The origin comes from the policy, using the previous seek and its age, so chained seeks
        // keep a consistent from position.
        pendingSeekFromMs = SeekTargetPolicy.fromForNewSeek(
            pendingSeekTargetMs,
            pendingSeekFromMs,
            elapsedRealtime - pendingSeekAtMs,
            currentPositionMillis.value,
        )
        pendingSeekAtMs = elapsedRealtime
        pendingSeekTargetMs = targetMs
        // Published at once, so the UI shows the target before the kernel lands.
        currentPositionMillis.value = targetMs
        // Seeking from FINISHED returns to READY.
        if (playbackState.value == PlaybackState.FINISHED) {
            playbackState.value = PlaybackState.READY
            syncNoisyPauser()
        }
        networkDiagnostics.markOperation(PlaybackNetworkOperation.Seek)
        // Before the first frame, warm the gateway at the seek target.
        if (!firstFrameRenderedState.value) {
            // Before the first frame the gateway starts fetching at the target.
            playbackGateway?.warmAt(targetMs)
        }
        playbackGateway?.markBufferSeek()
        // An unused accurate mark is overridden with RESUME for this seek.
        if (accurateSeekReasonLatch.onSeekIssued()) {
            resumeSeekReasonCall?.let { call -> runCatching { call(garlenexPlayer) } }
            Logger.i { "GarlenexPlayer markNextSeekReason RESUME (stale accurate mark) target=$targetMs" }
        }
        garlenexPlayer.seekTo(targetMs)
    }


    private fun pinSourceAfterMaoCryptoUnsupported() {
        // Needs a started source; an existing route for the same uri is kept.
        val lastStartedSourceUri = lastStartedSourceUri ?: return
        if (byterangeRouted?.first != lastStartedSourceUri) {
            val kind = UnsupportedByterangeKind.SampleAesByterange
            byterangeRouted = lastStartedSourceUri to kind
            Logger.i {
                "GarlenexPlayer event=byterange_route kind=${kind.token} at=mao_crypto_unsupported player=${hashCode()}"
            }
        }
    }


    // Presented/released frame counts from the split-path stats, or null when unavailable.
    private fun playFrameCountsSnapshot(): Pair<Long, Long>? {
        // Media3's released count stands in for presented; either count missing gives null.
        val stats = splitPathStatsSource.snapshot()?.withMedia3Presented(isMedia3Active()) ?: return null
        val presented = stats.presented ?: return null
        val released = stats.released ?: return null
        return presented to released
    }


    /**
     * Builds the kernel play option for one playback session: adopts a soft-decode prewarm or opens a new gateway,
     * wires the data source chain and applies decoder, speed, header, P2P, subtitle and expected size settings.
     */
    internal fun playOption(upstreamFactory: DataSource.Factory, mediaUri: String, data: UriMediaData? = null, cancelUpstreamRead: (Thread?) -> Unit = {}, lateKeyFactory: DataSource.Factory? = null, cancelLateKeyRead: (Thread?) -> Unit = {}, tailMoovFactory: DataSource.Factory? = null, cancelTailMoovRead: (Thread) -> Unit = {}): SessionPlayOption {
        val zeroSize = 0
        // Starts a new session token; the tracker filters out load failures of older sessions.
        val beginSession = playbackSessionTracker.beginSession()
        // Takes a prewarm for this uri; the flag tells the slot whether forced soft decode will
        // apply.
        val prewarm = softDecodePrewarmSlot.take(mediaUri, forceSoftwareDecodeNextPlay && forceSoftwareDecodeOptionCall != null)
        var upstream: DataSource.Factory = prewarm?.upstream ?: upstreamFactory
        val cancelUpstream: (Thread) -> Unit = prewarm?.cancelUpstream ?: cancelUpstreamRead
        // Per-request state is cleared before anything can record into it.
        softwareDecodeSwitchRelay.clear()
        hostForcedSoftDecodeThisRequest = false
        ijkGatewayDirectRetried = false
        sessionFailedHosts.clear()
        clearPlaybackErrorDetails()
        sourceRewriter.clear()

        // Debug-only slow/failing injection around the upstream reads.
        val slowInjector: DebugSlowInjectDataSourceFactory.Injector? = if (PlayerDebugProperties.isEnabled(context)) {
            DebugSlowInjectDataSourceFactory.Injector(
                this::isSlowInjectArmed,
                positionMs = this::slowInjectPositionMs,
                durationMs = this::slowInjectDurationMs,
                isPlaying = this::slowInjectIsPlaying,
                onInjected = this::onSlowInjected,
            )
        } else null

        if (PlayerDebugProperties.isEnabled(context)) {
            // Debug builds wrap the upstream in failing and slow injectors; requireNotNull holds
            // because both branches test the same debug flag.
            upstream = DebugSlowInjectDataSourceFactory(DebugFailingDataSourceFactory(upstream) { PlayerDebugProperties.read(context, "") }, requireNotNull(slowInjector))
        }

        // Records load failures of this session; an accepted failure adds its host to the failed
        // set and emits a load failure.
        val recordingFactory = GarlenexLoadFailureRecordingDataSourceFactory(
            upstream = upstream,
            sessionToken = beginSession,
            hostDiagnosticsSink = networkDiagnostics::record,
            onPlaybackFailure = { failure ->
                if (playbackSessionTracker.recordLoadFailure(failure)) {
                    val loadFailure = failure.toPlayerLoadFailure()
                    loadFailure.resourceUrl?.let(::hostOfUrl)?.let(sessionFailedHosts::add)
                    loadFailures.tryEmit(loadFailure)
                }
            },
        )
        // Kernel reads go through the recording chain; metadata and prefetch reads skip recording.
        val recordingRealtimeDataSourceFactory = ResolvingDataSource.Factory(recordingFactory, sourceRewriter)
        val metadataFactory = ResolvingDataSource.Factory(upstream, sourceRewriter)
        val lateKeySource = if (lateKeyFactory != null) {
            GarlenexPlaybackGateway.LateKeySource(
                factory = ResolvingDataSource.Factory(lateKeyFactory, sourceRewriter),
                cancelUpstream = cancelLateKeyRead,
            )
        } else null
        val tailMoovHook = if (tailMoovFactory != null) {
            GarlenexPlaybackGateway.TailMoovHook(
                prefetcher = TailMoovPrefetcher(
                    store = TailMoovStore.shared,
                    factory = ResolvingDataSource.Factory(tailMoovFactory, sourceRewriter),
                    cancel = cancelTailMoovRead,
                    executor = TAIL_MOOV_EXECUTOR,
                    scheduler = TAIL_MOOV_SCHEDULER,
                    log = { line -> Logger.i { "GarlenexPlayer $line" } },
                ),
                tailStore = TailMoovStore.shared,
                sink = this,
                callback = this::onTailMoovHookEvent,
                isAnchorPreloadActive = { tailPrefetchPhase == TailPrefetchPhase.Preload },
            )
        } else null
        // A tail moov hook starts the process-wide metered watch.
        if (tailMoovHook != null) Companion.ensureTailMoovMeteredWatch(context)
        val gateway = if (prewarm != null) {
            // An adopted prewarm's swappable factories are pointed at this session's chains.
            prewarm.factory.delegate = recordingRealtimeDataSourceFactory
            prewarm.prefetch.delegate = metadataFactory
            Logger.i { "GarlenexPlayer event=soft_decode_prewarm_adopt ageMs=${SystemClock.elapsedRealtime() - prewarm.atElapsedMs}" }
            prewarm.gateway
        } else when {
            // rtmp, rtsp, zqmf and zqmfs sources play without a gateway.
            !usesPlaybackGateway(mediaUri) -> null
            !GarlenexPlaybackGateway.canProxy(mediaUri, Uri.parse(mediaUri).scheme) -> {
                Logger.w { "GarlenexPlayer media uri is not proxyable, skip gateway: length=${mediaUri.length}" }
                null
            }
            else -> try {
                // A gateway that cannot be built falls back to the original uri.
                newPlaybackGateway(mediaUri, recordingRealtimeDataSourceFactory, cancelUpstreamRead, metadataFactory, lateKeySource, tailMoovHook)
            } catch (error: Exception) {
                Logger.w { "GarlenexPlayer gateway unavailable, play original uri: ${error::class.simpleName}" }
                null
            }
        }
        // Host config sync failures are logged and do not stop the session.
        runCatching { syncHostSdkDefaults() }
            .onFailure { throwable -> Logger.w { "GarlenexPlayer host sdk defaults sync failed: ${throwable::class.simpleName}" } }
        runCatching { syncSoftwareSpeedConfig(softwareSpeedEnabled(), softwareSpeedAlgo()) }
            .onFailure { throwable -> Logger.w { "GarlenexPlayer soft speed config sync failed: ${throwable::class.simpleName}" } }
        // Pushed at every session, so setting changes take effect at the next play.
        applyDecoderDenyPatterns()
        val baseOption = PlayOption.Builder().playbackSpeed(startupPlaybackSpeed())
        MaoCacheKeep.applyCacheSource(baseOption, playbackCacheScope.get(), mediaUri)
        // The force flag is consumed here even when the kernel lacks the option.
        val option = if (forceSoftwareDecodeNextPlay) {
            forceSoftwareDecodeNextPlay = false
            val forceSwOption = forceSoftwareDecodeOptionCall
            if (forceSwOption != null) {
                runCatching { forceSwOption(baseOption) }
                    .onSuccess {
                        Logger.i { "GarlenexPlayer force_sw_decode option set" }
                        hostForcedSoftDecodeThisRequest = true
                        onHostForcedSoftwareDecodeSet()
                        // A switch seek at start is added only when forcing soft decode succeeded.
                        applySwitchSeekAtStart(baseOption, mediaUri)
                    }
                    .onFailure { throwable -> Logger.w { "GarlenexPlayer force_sw_decode option failed: ${throwable::class.simpleName}" } }
                baseOption
            } else baseOption.also { Logger.w { "GarlenexPlayer force_sw_decode unavailable in this kernel, play as usual" } }
        } else baseOption
        data?.headers?.takeIf { it.isNotEmpty() }?.let { option.headers(it) }
        // The kernel reads a virtual URI through the session's data source, which maps it back onto the file.
        if (GarlenexVirtualUri.isVirtual(mediaUri)) option.upstreamDataSourceFactory(recordingRealtimeDataSourceFactory)
        // P2P is set for this request: the room when one is registered, otherwise off; the late
        // attacher is told.
        val requestP2pRoomId = P2pRoomRegistry.roomIdFor(mediaUri)
        if (requestP2pRoomId != null) {
            option.p2pRoomId(requestP2pRoomId)
        }
        P2pHost.applyFor(requestP2pRoomId != null, requestP2pRoomId, true)
        p2pLateRoom.onOpen(requestP2pRoomId)

        // Expected size from the UHD rank; recorded as 0 to 0 when the uri has no rank.
        val expectedSize = UhdSourceRegistry.rankOf(mediaUri)?.let { expectedVideoSizeForRank(it) }
        requestExpectedVideoSize = expectedSize ?: (zeroSize to zeroSize)
        requestNoLowerQuality = UhdSourceRegistry.hasNoLowerQuality(mediaUri)
        expectedSize?.let { (width, height) ->
            option.expectedVideo(width, height, null)
            Logger.i { "GarlenexPlayer expected_video width=$width height=$height player=${hashCode()}" }
        }
        // Only the first external subtitle is passed.
        val externalSubtitle = data?.extraFiles?.subtitles?.firstOrNull()
        if (externalSubtitle != null) {
            option.subtitleUrl(externalSubtitle.uri)
        }
        // The kernel gets the gateway's uri, else the source uri if it passes the kernel uri
        // check; otherwise an empty uri is submitted, as the warning says.
        val realtimeUri = gateway?.playbackUri ?: mediaUri.takeIf { GarlenexPlaybackGateway.isKernelSafeUri(it) }.also {
            if (it == null) {
                Logger.w { "GarlenexPlayer media uri is not safe for engine, submit as invalid: length=${mediaUri.length}" }
            }
        }.orEmpty()
        return SessionPlayOption(
            option = option.build(),
            sessionId = beginSession,
            uri = realtimeUri,
            gateway = gateway,
            gatewayFactory = recordingRealtimeDataSourceFactory,
            cancelUpstream = cancelUpstream,
            prefetchFactory = metadataFactory,
            lateKeySource = lateKeySource,
            tailMoov = tailMoovHook,
            sourceUri = mediaUri,
        )
    }


    /** 仅对内核撤回原因，回到 Main 上交给 [onKernelWithdrew] 处理。 */
    private fun postKernelWithdrew(reason: String) {
        // Only reasons DirectOutEligibility classes as kernel withdrawals are handled.
        if (!DirectOutEligibility.isKernelWithdrawal(reason)) return
        backgroundScope.launch(Dispatchers.Main) {
            onKernelWithdrew(reason)
        }
    }


    /** 把 [effectiveEnginePreference] 映射到 [EngineType]；所选原生内核不可用时回落 AUTO。 */
    private fun preferredEngineType(): EngineType {
        val desired = effectiveEnginePreference()
        val effective = engineTypeFor(
            desired,
            { MaoPlayerNative.isNativeAvailable() },
            {
                try {
                    IjkBridge.isNativeAvailable()
                } catch (t: Throwable) {
                    false
                }
            },
        )
        // Logged only; the AUTO result is returned as is.
        if (desired == PreferredEngine.MAO && effective == EngineType.AUTO) {
            Logger.w { "GarlenexPlayer forced_mao_unavailable: fall back to auto player=${hashCode()}" }
        }
        if (desired == PreferredEngine.IJK && effective == EngineType.AUTO) {
            Logger.i { "GarlenexPlayer reason=ijk_unavailable_fallback_auto player=${hashCode()}" }
        }
        return effective
    }


    /** 软解预热到期：仍持有该预热时丢弃它。 */
    private fun prewarmSoftwareDecodeTtl(prewarm: SoftDecodePrewarm) {
        softDecodePrewarmSlot.discardIfHolding(prewarm, "ttl")
    }


    /**
     * 解码跟不上（仅 MAO 引擎）：记一条日志并经 [decodeLagFlow] 发出信号。
     */
    private fun publishDecodeLagging(dropRatePct: Int, speed: Float) {
        // Ignored for engines other than MAO.
        if (garlenexPlayer.activeEngine != EngineType.MAO) return
        Logger.i { "GarlenexPlayer event=decode_lagging dropRatePct=$dropRatePct speed=$speed" }
        decodeLagFlow.tryEmit(DecodeLagSignal(dropRatePct, speed))
    }


    // Publishes for the active request; force marks the error terminal.
    internal fun publishError(error: GarlenexError, force: Boolean = false) {
        publishErrorForRequest(
            error,
            garlenexPlayer.activeRequestId?.value,
            force,
        )
    }


    /**
     * MAO 卡顿边沿：记日志并把缓冲变化报给 [networkDiagnostics]。
     */
    private fun publishMaoStallEdge(buffering: Boolean) {
        Logger.i {
            "GarlenexPlayer event=mao_stall_edge buffering=$buffering threshold_ms=${MaoStallEdgeSwitch.thresholdMs} pos_ms=${currentPositionMillis.value}"
        }
        // Diagnostics get the current buffer ahead with the stall-edge flag set.
        networkDiagnostics.bufferingChanged(
            buffering,
            bufferAheadMsNow(),
            null,
            true,
        )
    }


    /**
     * 网络错误：不换引擎，停下播放并发布错误。
     */
    private fun publishNetworkErrorKeepEngine(error: GarlenexError) {
        // Keeps the engine and ends the attempt: stops the stall watch and any hold, pauses, shows
        // error buffering, closes gateways and publishes a terminal error.
        Logger.w {
            "GarlenexPlayer event=net_error_keep_engine code=${error.code} message=${error.message} engine=${garlenexPlayer.activeEngine} rendered=${firstFrameRenderedState.value}"
        }
        firstFrameStallJob?.cancel()
        firstFrameStallJob = null
        firstFrameStallWatch.markFired()
        cancelErrorHold()
        garlenexPlayer.pause()
        updateBufferingState(PlayState.ERROR)
        closePlaybackGateway()
        publishError(error, force = true)
    }


    /** 离线且无可回落来源：停下播放并发布 [GarlenexError.NetworkUnreachable]（已发布过则跳过）。 */
    private fun publishOfflineWait(reason: String) {
        // A NetworkUnreachable already published is not repeated.
        if (playbackState.value == PlaybackState.ERROR &&
            mutableLastError.value == GarlenexError.NetworkUnreachable
        ) {
            return
        }
        Logger.w { "GarlenexPlayer event=offline_no_fallback ${reason} engine=${garlenexPlayer.activeEngine}" }
        firstFrameStallJob?.cancel()
        firstFrameStallJob = null
        firstFrameStallWatch.markFired()
        cancelErrorHold()
        garlenexPlayer.pause()
        updateBufferingState(PlayState.ERROR)
        closePlaybackGateway()
        publishError(GarlenexError.NetworkUnreachable, force = true)
    }


    /**
     * 内核夹速：记日志、按实际倍速同步 [playbackSpeed] 并发出 [SpeedClampSignal]。
     */
    private fun publishSpeedClamped(requestedSpeed: Float, appliedSpeed: Float, reason: String) {
        Logger.i {
            "GarlenexPlayer event=speed_clamped requested=$requestedSpeed applied=$appliedSpeed reason=$reason engine=${garlenexPlayer.activeEngine}"
        }
        // The speed feature follows the speed the engine actually uses.
        playbackSpeed.syncFromEngine(appliedSpeed)
        speedClampFlow.tryEmit(
            SpeedClampSignal(
                requestedSpeed,
                appliedSpeed,
                reason,
            ),
        )
    }


    /**
     * 换引擎后仍未出首帧，且所有网关都没拿到媒体字节：不再重试，
     * 直接以 [GarlenexError.NetworkTimeout] 发布错误。
     */
    private fun publishZeroMediaFallbackStall(fromType: EngineType, toType: EngineType, reason: String) {
        // Skipped after a first frame, after a published error, or when any session gateway
        // received media bytes.
        if (firstFrameRenderedState.value || playbackState.value == PlaybackState.ERROR) return
        if (sessionGateways().any { it.kernelMediaBytes > 0L }) return
        firstFrameStallJob?.cancel()
        firstFrameStallJob = null
        firstFrameStallWatch.markFired()
        val message = "first_frame_stall: zero media after fallback from=${fromType.name.lowercase()} to=${toType.name.lowercase()} reason=$reason"
        Logger.w { "GarlenexPlayer event=fallback_zero_media $message" }
        // Reported as a stall without fallback, with the active engine and the fallback position.
        fallbackReportTracker.onStallWithoutFallback(
            garlenexPlayer.activeEngine?.name?.lowercase(),
            fallbackPositionMs(),
            enginePinnedByFallback,
            attachedVideoViewCount > 0 && hasActiveForegroundMount(),
        )
        cancelErrorHold()
        garlenexPlayer.pause()
        updateBufferingState(PlayState.ERROR)
        closePlaybackGateway()
        publishError(GarlenexError.NetworkTimeout(message), force = true)
    }


    /**
     * 优先用引擎上报的缓冲时长；未上报时用已缓冲位置减当前位置估算（不小于 0），
     * 播放或缓冲中限频记一条日志。
     */
    private fun readBufferAheadMs(): Long {
        // Example: kernel buffer 0, buffered position 42000 and position 40000 give 2000; a
        // buffered position behind the position gives 0.
        val engineMs = garlenexPlayer.bufferDurationMs
        lastBufferAheadUnreported = false
        if (engineMs > 0L) return engineMs
        val bufferedPosition = garlenexPlayer.bufferedPositionMs
        // Unreported when both the kernel buffer and the buffered position are 0 or less.
        lastBufferAheadUnreported = isBufferAheadUnreported(engineMs, bufferedPosition)
        val positionMs = garlenexPlayer.currentPosition
        val fallbackMs = (bufferedPosition - positionMs).coerceAtLeast(0L)
        val state = garlenexPlayer.stateFlow.value
        if (state == PlayState.PLAYING || state == PlayState.BUFFERING) {
            val now = SystemClock.uptimeMillis()
            // At most 15 log lines per player, at least 10 s apart.
            if (bufferAheadZeroLogs < 15 && now - bufferAheadZeroLoggedAtMs >= 10_000L) {
                bufferAheadZeroLogs += 1
                bufferAheadZeroLoggedAtMs = now
                val source = if (fallbackMs > 0) "position" else "none"
                Logger.i { "GarlenexPlayer buffer_ahead src=$source engine_ms=$engineMs buffered_pos_ms=$bufferedPosition cur_ms=$positionMs pos_ms=$fallbackMs est_ms=${lastBufferEstimateMs ?: "-"} est_tbl=${lastBufferTableTag ?: "-"} state=$state" }
            }
        }
        return fallbackMs
    }


    /**
     * Looks up `MaoEngine.readCachedUrl` by reflection; null when the method is not available.
     */
    private fun readKernelCachedUrlCallDelegate(): ((String, String?, Long) -> ByteArray?)? {
        // Looked up again on each call.
        val method = runCatching {
            MaoEngine::class.java.getMethod(
                "readCachedUrl",
                *READ_KERNEL_CACHED_URL_PARAMS,
            )
        }.getOrNull() ?: return null
        return { url, fileId, minimumSizeBytes ->
            method.invoke(null, url, fileId, minimumSizeBytes) as? ByteArray
        }
    }


    /**
     * 读取本地清单 URL（HTTP，3 秒超时，上限 2 MiB）；非 200、超限或出错时返回 null。
     */
    private fun readLocalManifest(url: String): String? {
        return runCatching {
            // Plain HTTP read with 3 s connect and read timeouts; any exception gives null.
            val connection = (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = 3_000
                readTimeout = 3_000
            }
            try {
                // A non-200 reply gives null; the finally still disconnects.
                if (connection.responseCode != HttpURLConnection.HTTP_OK) return null
                connection.inputStream.use { input ->
                    val output = ByteArrayOutputStream()
                    val chunk = ByteArray(8 * 1024)
                    while (true) {
                        val read = input.read(chunk)
                        if (read < 0) break
                        // Gives null once the body would pass 2 MiB (2097152 bytes).
                        if (output.size() + read > 2 * 1024 * 1024) return null
                        output.write(chunk, 0, read)
                    }
                    output.toString(Charsets.UTF_8.name())
                }
            } finally {
                connection.disconnect()
            }
        }.getOrNull()
    }


    /** Reads the current split-path frame stats, falling back to the last successful snapshot. */
    private fun readSplitPathFrameStats(): SplitPathFrameStats? {
        // A throwing snapshot counts as missing.
        val stats = runCatching {
            splitPathStatsSource.snapshot()?.withMedia3Presented(isMedia3Active())
        }.getOrNull()
        if (stats != null) {
            lastSplitPathFrameStats = stats
            return stats
        }
        return lastSplitPathFrameStats
    }


    /** Applies a track the user selects to the kernel; one the kernel already plays is left alone. */
    private suspend fun audioSelectionWatch(audio: GarlenexAudioTracks) {
        // Null or non-numeric ids are ignored.
        audio.selected.collect { track ->
            val index = track?.id?.toIntOrNull() ?: return@collect
            if (index == lastAppliedAudioIndex) return@collect
            lastAppliedAudioIndex = index
            // Track type 1 is the audio type; failures are logged.
            runCatching { garlenexPlayer.selectMediaTrack(1, index.toLong()) }
                .onFailure { e -> logger.w { "GarlenexPlayer audio_track_select_failed ${e::class.simpleName}" } }
        }
    }


    private fun refreshAudioTracks() {
        // A failed track read gives no candidates.
        val mediaTracks = runCatching { kernelReleaseGate.read { garlenexPlayer.mediaTracks } }.getOrNull() ?: emptyList()
        val audio = mediaMetadataFeature.audioTracks
        val candidates = mapMaoAudioTracks(mediaTracks)
        // Recorded before publishing, so the watch does not re-apply the kernel's own selection.
        lastAppliedAudioIndex = selectedMaoAudioIndex(mediaTracks)
        audio.candidates.value = candidates
        audio.selected.value = candidates.firstOrNull { it.id == lastAppliedAudioIndex?.toString() }
        // The watch starts once; later refreshes only update the flows.
        if (!audioSelectionWatchStarted) {
            audioSelectionWatchStarted = true
            backgroundScope.launch(Dispatchers.Main) {
                audioSelectionWatch(audio)
            }
        }
    }


    private fun refreshFirstFrameStallWatch() {
        firstFrameStallWatch.onState(
            playbackState.value == PlaybackState.PLAYING,
            canEngineFallBack(),
            firstFrameStallTimeoutMs(),
            allMountsBackground(),
            activeStallCapMs == null,
        )
        syncFirstFrameStallTimer()
    }


    private fun refreshLastFrameStats() {
        // Captures the last frame stats before close so diagnostics can still report them; each
        // failing read is ignored.
        runCatching {
            readSplitPathFrameStats()?.droppedOfTotal()?.also { lastDroppedFrames = it }
        }
        runCatching { playFrameCounts.current() }
        runCatching { legacyFrameCounts.current() }
    }


    private fun registerSeekAtStartAsEarlySeek(targetMs: Long, accurate: Boolean) {
        // A play that already starts at the hint registers that start as the early seek.
        val seek = EarlyResumeSeek(targetMs, seekRequestGeneration.incrementAndGet(), accurate)
        earlyResumeSeek = seek
        // Only an accurate seek holds frame presentation until it lands.
        val holdToken = if (accurate) firstFramePresentGate.holdForSeekLanding() else -1
        if (holdToken >= 0 && firstFramePresentGate.videoFrameRendered) {
            scheduleSeekLandingHoldTimeout(holdToken)
        }
        watchEarlyResumeSeekLanding(seek, true, holdToken)
        Logger.i {
            "GarlenexPlayer event=early_resume_seek site=seek_at_start target=$targetMs accurate=$accurate " +
                "hold=${holdToken >= 0}"
        }
    }


    /**
     * Returns true when the next attempt would go to the same hosts that were slow
     * at startup; the round is then failed with a network timeout instead.
     */
    internal suspend fun rejectSlowStartSameHost(option: SessionPlayOption): Boolean {
        // Consumed once; applies only to the armed uri.
        val check = slowStartHostCheck ?: return false
        slowStartHostCheck = null
        if (check.armedUri != option.sourceUri) return false
        // Resume position from a pending hint for this uri, else 0.
        val positionMs = pendingStartupResumeHint?.takeIf { it.first == option.sourceUri }?.second ?: 0L
        val gateway = option.gateway
        val hlsGateway = if (gateway != null && isHlsPlaylistUri(option.sourceUri)) gateway else null
        val failedHosts = check.failedHosts
        // Single-file sources add the previous uri's host to the failed hosts; HLS sources use the
        // failed set as is.
        val failed = if (hlsGateway == null) {
            singleFileFailedHosts(failedHosts, check.previousSourceUri)
        } else {
            failedHosts
        }
        if (failed.isEmpty()) return false
        val upcoming: Set<String>? = if (hlsGateway == null) {
            hostOfUrl(option.sourceUri)?.let { setOf(it) }
        } else {
            // For HLS, loading the timeline and finding upcoming hosts get up to 3 s; on timeout
            // upcoming is null while the work goes on in the background.
            awaitDetachedWithin(backgroundScope, 3000L) {
                loadTimelineThroughGateway(hlsGateway)
                hlsGateway.upcomingSegmentHosts(positionMs, 3)
            }
        }
        val hostsChanged = slowStartHostsChanged(failed, upcoming)
        val same = !hostsChanged
        Logger.i {
            "GarlenexPlayer event=slow_start_host_check same=$same failed=${LogRedact.hosts(failed)} " +
                "upcoming=${LogRedact.hosts(upcoming)} player=${hashCode()}"
        }
        // Changed hosts let the play go on; the same hosts cancel the round, close its gateway and
        // publish a network timeout.
        if (hostsChanged) return false
        singleStartupRoundUri = null
        gateway?.close()
        updateBufferingState(PlayState.ERROR)
        publishError(GarlenexError.NetworkTimeout("slow_start_same_host: upcoming=$upcoming"))
        return true
    }


    internal fun releasePlaybackCacheBinding(binding: PlaybackCacheBinding?) {
        if (binding == null) return
        playbackCacheBindings.remove(binding)
        binding.release()
    }


    internal fun releaseSeekLandingPresentHold(holdToken: Int, reason: String) {
        // A negative token means no hold.
        if (holdToken < 0) return
        // Released on the main looper; logs only when the gate accepted this token.
        seekAtStartReseekHandler.post {
            if (firstFramePresentGate.releaseSeekLandingHold(holdToken)) {
                Logger.i {
                    "GarlenexPlayer event=seek_landing_hold_release reason=$reason " +
                        "presented=${firstFramePresentGate.presented.value}"
                }
            }
        }
    }


    private fun releaseSessionFallbackEngine() {
        // Returns the kernel to AUTO only while the effective preference is still AUTO; otherwise
        // only the flag drops.
        if (enginePinnedByFallback) {
            enginePinnedByFallback = false
            if (effectiveEnginePreference() == PreferredEngine.AUTO) {
                garlenexPlayer.settingsManager.setEnginePreference(EngineType.AUTO)
                Logger.i { "GarlenexPlayer engine pin released, back to auto: player=${hashCode()}" }
            }
        }
    }


    private fun releaseSingleStartupRound() {
        val pin = singleRoundEnginePin ?: return
        val (pinnedEngine, previousEngine) = pin
        singleRoundEnginePin = null
        val settingsManager = garlenexPlayer.settingsManager
        // Restored only while the preference still shows the pinned engine; a change made since is
        // left alone.
        if (settingsManager.enginePreference.value == pinnedEngine) {
            settingsManager.setEnginePreference(previousEngine)
            Logger.i {
                "GarlenexPlayer single startup round released: back to $previousEngine player=${hashCode()}"
            }
        }
    }


    private fun releaseSingleStartupRoundAfterFirstFrame() {
        val pin = singleRoundEnginePin ?: return
        val (pinned) = pin
        releaseSingleStartupRound()
        val active = garlenexPlayer.activeEngine
        // After the first frame of a pinned round, MEDIA3 becomes the backup fallback engine
        // unless Media3 is already in use.
        val backup = singleRoundBackupAfterFirstFrame(pinned, active)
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


    private fun reopenWithMaoIfGlStalled(): Boolean {
        val engine = garlenexPlayer.activeEngine
            .takeIf { it != EngineType.AUTO }
            ?.name
            ?.lowercase(Locale.ROOT)
        // The tracker decides from the engine name and its stall history.
        if (!glStallTracker.shouldReopenWithMao(engine)) {
            return false
        }
        val reopened = garlenexPlayer.reopenWithMao()
        logger.i { "GarlenexPlayer event=gl_stall_reopen engine=$engine reopened=$reopened player=${hashCode()}" }
        if (reopened) {
            glStallTracker.onReopenedWithMao()
            // A reopen clears the terminal latch, so the new engine's states apply.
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
        // Hint from whether any mount exists, whether an active resumed page exists and whether a
        // transition is active; only changes are sent.
        val hint = DirectOutEligibility.surfaceVisibleHint(
            surfaceMounts.isNotEmpty(),
            surfaceMounts.values.any { it.activePage && it.resumed },
            screenTransitionHolds.active,
        )
        if (hint == lastSurfaceVisibleHint) {
            return
        }
        lastSurfaceVisibleHint = hint
        logger.i { "GarlenexPlayer surface_visible hint=$hint" }
        garlenexPlayer.setSurfaceVisible(hint)
    }


    private fun reportUhdNetSlowEarlyTimeout(veto: String) {
        val (width, height) = requestExpectedVideoSize
        // A source with no lower quality only logs the skip.
        if (uhdNetSlowEarlyTimeout(true, width, height, firstFrameRenderedState.value)) {
            if (!requestNoLowerQuality) {
                // Captured now and compared on the main thread, so a play started meanwhile is not
                // failed.
                val gateway = sessionRootGateway
                backgroundScope.launch(Dispatchers.Main) {
                    // Only fail when the session that asked for the timeout is still the active one.
                    val sameSession = sessionRootGateway === gateway
                    logger.i {
                        "GarlenexPlayer event=uhd_netslow_early_timeout veto=$veto expected=${width}x$height" +
                            " sameSession=$sameSession rendered=${firstFrameRenderedState.value}" +
                            " player=${this@MyukoGarlenexMediampPlayer.hashCode()}"
                    }
                    if (sameSession && !firstFrameRenderedState.value) {
                        singleStartupRoundUri = null
                        failOnDeadGateway(
                            GarlenexError.NetworkTimeout(
                                "uhd_netslow_early_timeout: veto=$veto expected=${width}x$height",
                            ),
                            "uhd_early",
                        )
                    }
                }
                return
            }
            logger.i {
                "GarlenexPlayer event=uhd_netslow_early_timeout skip reason=no_lower veto=$veto" +
                    " expected=${width}x$height player=${hashCode()}"
            }
        }
    }


    private fun reportedPositionMs(positionMs: Long): Long {
        val seekTargetMs = pendingSeekTargetMs
        // A pending seek can hold the reported position by the policy; a changed value is returned
        // directly.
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
            // Example: target 30000 ms, position 28000 reports 30000; 28600 clears the target and
            // reports 28600.
            seamlessSwitchTargetMs = -1L
            return positionMs
        }
        return switchTargetMs
    }


    private fun resetEarlyResumeSeek() {
        // Clears the early-seek state of the last play, including the prepared flag.
        earlyResumeSeekAllowed = null
        earlyResumeSeekAccurate = false
        earlyResumeSeek = null
        kernelPreparedForPlay = false
        seekGenerationAtPlay = -1L
    }


    private fun resetForGatewayRestart() {
        // Per-request state reset before restarting a play in the same session.
        clearTerminalErrorLatch("reopen")
        cancelErrorHold()
        fallbackGuard.reset()
        firstFrameStallWatch.onNewRequest()
        firstFrameNetSlowWatch.onNewRequest()
        syncFirstFrameStallTimer()
        fallbackReportTracker.onRequestStarted()
        syncFallbackReportTimer()
    }


    private fun restartAfterStartupCut(gateway: GarlenexPlaybackGateway, host: String) {
        val restart = startupCutRestart
        // Restarts the current play once after a startup cut on host, resetting per-request state
        // first.
        val outcome = runStartupCutRestart(
            restart,
            gateway,
            playbackGateway,
            firstFrameRenderedState.value,
            playTakeoverGate,
            {
                resetForGatewayRestart()
                syncFirstFrameStallTimer()
            },
            { garlenexPlayer.currentPosition },
        ) { kernelUri, option -> playStartupCutRestart(host, restart, kernelUri, option) }
        when (outcome) {
            StartupCutRestartOutcome.RESTARTED -> Unit
            StartupCutRestartOutcome.PLAY_FAILED -> logger.w { "event=startup_cut_restart_failed host=$host" }
            else -> logger.i { "event=startup_cut_restart_skip reason=${outcome.reason} host=$host" }
        }
    }


    private val resumeSeekReasonCall by lazy { seekReasonCall("RESUME") }


    private val sessionFallbackPinClock: () -> Long = { SystemClock.elapsedRealtime() }


    // 启动截断后重拨：按 option 起播位置重新 play，并视情况以 1.0 倍速暂持启动
    private fun playStartupCutRestart(
        host: String,
        restart: StartupCutRestart?,
        kernelUri: String,
        option: PlayOption,
    ): PlaybackRequestId {
        // Restarts through the kernel with the restart option; the startup hold decides whether to
        // start at 1.0.
        logger.w {
            "event=startup_cut_restart host=$host startPositionMs=${option.startPosition} " +
                "optionStartMs=${restart?.option?.startPosition} player=${hashCode()}"
        }
        // The restart's start position becomes the request start.
        requestStartPositionMs = option.startPosition.coerceAtLeast(0L)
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
        // Null means no restore target is pending or allowed.
        val target = fallbackGuard.consumeRestorePosition(garlenexPlayer.currentPosition, restoreAllowed) ?: return
        logger.i { "GarlenexPlayer restore position after engine switch: target=${target}ms" }
        performSeek(target)
    }


    // IJK 经 gateway 收到 4xx 时，关闭 gateway 改为直连原始 uri 重拨一次
    private fun retryIjkDirectAfterGatewayClientError(error: GarlenexError): Boolean {
        val restart = startupCutRestart
        val sourceUri = lastStartedSourceUri
        val status = playbackGateway?.clientErrorReplyStatus()
        // Skip reasons come from ijkGatewayDirectRetrySkipReason; the direct uri must pass the
        // kernel uri check.
        val skipReason = ijkGatewayDirectRetrySkipReason(
            hostForcedSoftDecodeThisRequest,
            garlenexPlayer.activeEngine == EngineType.IJK,
            firstFrameRenderedState.value,
            status,
            ijkGatewayDirectRetried,
            restart != null && sourceUri != null && GarlenexPlaybackGateway.isKernelSafeUri(sourceUri),
        )
        if (skipReason == null && restart != null && sourceUri != null) {
            // The retry closes the gateway, resets per-request state and plays the raw source
            // through the takeover gate, at most once per session.
            ijkGatewayDirectRetried = true
            logger.w {
                "GarlenexPlayer event=ijk_gw4xx_direct_retry status=$status code=${error.code} " +
                    "startPositionMs=${restart.option.startPosition} player=${hashCode()}"
            }
            closePlaybackGateway()
            resetForGatewayRestart()
            requestStartPositionMs = restart.option.startPosition.coerceAtLeast(0L)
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
        // The skip is logged only for forced soft-decode requests.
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
        // Skips when routing is off, when MAO plays this kind, or when the engine or preference
        // already points at MEDIA3 or IJK.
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
        // Restarts only for the current gateway before a first frame, once; the restart pins
        // MEDIA3 and records the route for the source.
        val outcome = runStartupCutRestart(
            startupCutRestart,
            gateway,
            playbackGateway,
            firstFrameRenderedState.value,
            playTakeoverGate,
            {
                closePlaybackGateway()
                resetForGatewayRestart()
            },
            { garlenexPlayer.currentPosition },
        ) { kernelUri, option ->
            requestStartPositionMs = option.startPosition.coerceAtLeast(0L)
            byterangeRouted = lastStartedSourceUri?.let { it to kind }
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
        // Trace read under the release gate; null when the kernel has none.
        val trace = kernelReleaseGate.read { garlenexPlayer.dumpTraceJson() }
        if (trace != null) {
            glStallTracker.onTraceSample(trace)
        }
    }


    private fun scheduleFirstFramePresentCheck() {
        // After 1.5 s, logs what blocks presentation, if the gate was not reset meanwhile.
        val epoch = firstFramePresentGate.epoch
        staleDrainHandler.postDelayed({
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
        // After 2.5 s the hold is released if its token still matches.
        seekAtStartReseekHandler.postDelayed({
            if (firstFramePresentGate.releaseSeekLandingHold(holdEpoch)) {
                logger.w { "GarlenexPlayer event=seek_landing_hold_release reason=timeout waited_ms=2500" }
            }
        }, 2500L)
    }


    internal fun scheduleUpstreamSilentGiveUp() {
        // A null delay means no give-up is due.
        val delayMs = firstFrameNetSlowWatch.silentGiveUpDelayMs() ?: return
        val rootGateway = sessionRootGateway
        upstreamSilentGiveUpJob?.cancel()
        upstreamSilentGiveUpJob = backgroundScope.launch(Dispatchers.Main) {
            delay(delayMs)
            // Only the root gateway of the same session is closed.
            if (sessionRootGateway !== rootGateway) return@launch
            rootGateway?.close()
        }
    }


    // 画质无缝切换：为新 uri 取或建 gateway，旧 gateway 退役保留
    private fun seamlessSwitchUri(sourceUri: String, warmPositionMs: Long): String {
        val gatewayFactory = sessionGatewayFactory
        if (gatewayFactory == null || !usesPlaybackGateway(sourceUri)) {
            return sourceUri
        }
        val cancelUpstream = sessionCancelUpstream
        // Reuse order: a retired gateway for this source, the prepared one, then a new one. A
        // build failure keeps the current gateway and plays the original uri.
        val gateway = takeRetiredSwitchGateway(sourceUri)
            ?: takePreparedSwitchGateway(sourceUri)
            ?: runCatching {
                newPlaybackGateway(
                    sourceUri,
                    gatewayFactory,
                    { thread -> cancelUpstream?.invoke(thread) },
                    sessionPrefetchFactory,
                    sessionLateKeySource,
                )
            }.getOrElse { e ->
                logger.w { "quality switch gateway failed, using original uri: ${e.message}" }
                return sourceUri
            }
        // Earlier retired gateways are closed, except the session root, which lives as long as the
        // session.
        retiredSwitchGateways.filter { it !== sessionRootGateway }.forEach { it.close() }
        retiredSwitchGateways.clear()
        val previous = playbackGateway?.takeIf { it !== gateway }
        if (previous != null) {
            // The replaced gateway stops range prefetch and is kept for a switch back.
            previous.retireRangePrefetch()
            retiredSwitchGateways.add(previous)
        }
        playbackGateway = gateway
        if (warmPositionMs >= 0L) {
            // Warms at the target with a 6 s timeout.
            gateway.warmAt(warmPositionMs, timeoutMs = 6000L)
        }
        return gateway.playbackUri
    }


    // Current, root and retired gateways without duplicates; used for byte counts and closing.
    internal fun sessionGateways(): List<GarlenexPlaybackGateway> =
        (listOfNotNull(playbackGateway, sessionRootGateway) + retiredSwitchGateways).distinct()


    internal fun setRenderPathFromKernel(path: RenderPath, reason: String) {
        // Null means the kernel's path changes nothing.
        val nextPath = RenderPathFollow.onKernelPath(directOutRenderPath, path, reason) ?: return
        updateRenderPathOnly(nextPath, "kernel_${path.code}")
    }


    private fun shouldForceMedia3ForUhd(uri: String): Boolean =
        debugEngineOverride() == null && forceMedia3ForUhd() && UhdSourceRegistry.isUhd(uri)


    private fun skipOnDeadGateway(op: String): Boolean {
        if (!deadGatewayHeld) {
            return false
        }
        logger.i { "GarlenexPlayer event=gateway_dead_skip op=$op player=${hashCode()}" }
        return true
    }


    private fun speedHoldFirstFrame(): Boolean =
        speedHoldSim != "novideo" &&
            speedHoldSim != "nofirstframe" &&
            firstFrameRenderedState.value


    private fun speedHoldNoVideo(): Boolean =
        speedHoldSim == "novideo" || kernelReportsNoVideo()


    // 软解预热被释放时记录原因与存活时长，并在主线程外关闭其网关。
    private fun releaseSoftDecodePrewarm(prewarm: SoftDecodePrewarm, reason: String) {
        logger.i {
            "GarlenexPlayer event=soft_decode_prewarm_release reason=$reason ageMs=" +
                (SystemClock.elapsedRealtime() - prewarm.atElapsedMs)
        }
        closeGatewaysOffMain(listOf(prewarm.gateway))
    }


    internal fun startAdaptiveTick() {
        // Starts once while on; only stopAdaptiveTick stops it.
        if (adaptiveTickJob?.isActive == true) return
        if (!isAdaptiveOn) return
        adaptiveTickJob = backgroundScope.launch(Dispatchers.Main) {
            // 首 tick 延后一个间隔。
            delay(1000L)
            while (true) {
                // A failing tick is logged and the loop goes on.
                runCatching {
                    adaptiveController.onTick()
                }.onFailure { e ->
                    logger.w { "GarlenexPlayer adaptive_tick_failed ${e::class.simpleName}" }
                }
                delay(1000L)
            }
        }
    }


    private fun startErrorHold() {
        // A running hold is not restarted.
        if (heldErrorJob?.isActive == true) return
        heldErrorJob = backgroundScope.launch(Dispatchers.Main) {
            delay(2500L)
            // 挂起期内若有凭证续期，等待续期结束后再处理被挂起的错误。
            awaitSourceRenewalForCredentialHold()
            heldErrorJob = null
            credentialHoldMark = null
            // 引擎降级接手时吞掉错误，不再上报。
            if (!fallbackGuard.onHoldExpired()) return@launch
            val errorToReport = heldError
            val owner = heldErrorOwner
            heldError = null
            heldErrorOwner = null
            // 错误属于已被取代的请求：作为过期错误单独发出，不影响当前播放。
            if (
                errorToReport != null &&
                owner != null &&
                owner.qualityLabel != requestQualityLabel
            ) {
                logger.w {
                    "GarlenexPlayer held error belongs to a superseded request, reported as stale: " +
                        "code=${errorToReport.code} message=${errorToReport.message} " +
                        "owner=${owner.qualityLabel} ownerRendered=${owner.firstFrameRendered} " +
                        "current=$requestQualityLabel"
                }
                mutableStaleRequestErrors.tryEmit(
                    StaleRequestError(
                        errorToReport.message,
                        errorToReport.toPlayerErrorKind(),
                        owner.qualityLabel,
                        owner.firstFrameRendered,
                    ),
                )
                return@launch
            }
            logger.w { "GarlenexPlayer held error not recovered by engine fallback, publishing" }
            // Publishes the held error, or just the ERROR state when none was held.
            updateBufferingState(PlayState.ERROR)
            if (errorToReport != null) {
                publishError(errorToReport)
            } else {
                playbackState.value = PlaybackState.ERROR
                syncNoisyPauser()
            }
        }
    }


    // Submits a prepared session to the kernel. Per-play state resets before play; the session's
    // gateways replace the old ones only after play returns. If play throws, the new gateway is
    // closed and the exception rethrown with the old session fields in place.
    internal fun startPreparedPlayback(option: SessionPlayOption): PlaybackRequestId {
        // A new play cancels any pending error hold.
        cancelErrorHold()
        fallbackGuard.reset()
        // Only a new playback request resets the requested quality label.
        requestQualityLabel = null
        // Reset the engine fallback pin for this source before starting.
        fallbackPinTracker.reset(engineFallbackSourceKey(option.sourceUri))
        // Engine selection is per play: the UHD engine wins, else the session fallback engine.
        lastStartedSourceUri = option.sourceUri
        releaseSingleStartupRound() // release the previous source's startup round first
        activeStallCapMs = null
        // A UHD or byterange pin wins; only otherwise does the process-wide fallback pin apply.
        if (!applyUhdEngine(option.sourceUri)) applySessionFallbackEngine()
        // The single startup round runs after those and may override the preference once.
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
        log.i {
            "GarlenexPlayer event=AVDIAG host direct_out_denied=${runCatching { directOutHealth.isDenied() }.getOrNull()} " +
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
            // A negative start position counts as 0.
            requestStartPositionMs = playOption.startPosition.coerceAtLeast(0L)
            startupResumeHintMs = 0L
            // Clears the last play's early-seek state, including the prepared flag.
            resetEarlyResumeSeek()
            // Seeks issued after this count as newer than the play.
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
            // A play without a gateway cannot be restarted after a startup cut.
            startupCutRestart = gateway
                ?.let { StartupCutRestart(option.sessionId, option.uri, it, playOption) }
            // Close the previous session's gateways off the main thread, after play() returned.
            closeGatewaysOffMain(oldGateways)
            // Apply a pending startup resume hint when this play's gateway serves its source.
            val pendingHint = pendingStartupResumeHint
            if (pendingHint != null) {
                // A pending hint applies only when the new gateway serves its source; otherwise it
                // is dropped.
                val (hintUrl, hintPositionMs) = pendingHint
                pendingStartupResumeHint = null
                val hintAllowsEarlySeek = pendingEarlySeekAllowed
                pendingEarlySeekAllowed = null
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
                    // When the play already starts at the hint, that start is registered as the
                    // early seek.
                    if (playOption.startPosition == hintPositionMs && hintAllowsEarlySeek != null) {
                        registerSeekAtStartAsEarlySeek(hintPositionMs, earlyResumeSeekAccurate)
                    }
                }
            }
            // On API 28 and below, announce the cover handoff from the main thread.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P && Looper.myLooper() == Looper.getMainLooper()) {
                // Announces the frame handoff with the cover key and start position; the predicate
                // recognizes a player that stopped before rendering.
                LastRenderedFrameCache.announceHandoff(
                    this,
                    coverMediaKey(),
                    requestedStartPositionForCoverMs(),
                    SystemClock.uptimeMillis(),
                ) { (it as? MyukoGarlenexMediampPlayer)?.isStoppedForCoverHandoff() == true }
            }
            return requestId
        } catch (e: Exception) {
            option.gateway?.close()
            throw e
        }
    }


    private fun startupPlaybackSpeed(): Float {
        // Refreshes the debug speed-hold simulation value at each session.
        speedHoldSim = PlayerDebugProperties.read(context, "")?.trim().orEmpty()
        val target = playbackSpeed.value
        // The hold may lower the start speed; the user speed returns when the hold ends.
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
        // Cancels and re-arms the timer from the tracker's deadline; no deadline means no timer.
        fallbackReportJob?.cancel()
        fallbackReportJob = null
        val deadline = fallbackReportTracker.deadlineMs ?: return
        fallbackReportJob = backgroundScope.launch(Dispatchers.Main) {
            val epochMs = System.currentTimeMillis()
            val remainingMs = deadline - fallbackReportTracker.nowMs()
            if (remainingMs > 0) kotlinx.coroutines.delay(remainingMs)
            // Flushes with the wall-clock time the timer started, then re-arms for any later
            // deadline.
            fallbackReportTracker.flush(epochMs)
            syncFallbackReportTimer()
        }
    }


    internal fun syncFirstFrameStallTimer() {
        // Same cancel and re-arm pattern for the first-frame stall watch.
        firstFrameStallJob?.cancel()
        firstFrameStallJob = null
        val deadline = firstFrameStallWatch.deadlineMs ?: return
        firstFrameStallJob = backgroundScope.launch(Dispatchers.Main) {
            val remainingMs = deadline - firstFrameStallWatch.nowMs()
            if (remainingMs > 0) kotlinx.coroutines.delay(remainingMs)
            firstFrameStallWatch.onSilentTimeout()
            syncFirstFrameStallTimer()
        }
    }


    /** Reports the host background state and logs only on a change, with the resulting
     *  gateway prefetch mode. */
    private fun syncHostBackground() {
        // Background only when at least one mount exists and none is in the app foreground.
        val background = allMountsBackground()
        // With no surface mounts the host state is reported as unknown (null), not background.
        P2pHost.reportHostBackground(this, background.takeIf { surfaceMounts.isNotEmpty() })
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
        // Foreground always allows the fetch; otherwise only an unmetered active network does, and
        // missing capabilities deny it.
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
        // Taken once; if it cannot be reused it is closed.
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


    /** Takes back the most recently retired gateway that still serves [sourceUri] and resumes its prefetch. */
    private fun takeRetiredSwitchGateway(sourceUri: String): GarlenexPlaybackGateway? {
        // The latest retired gateway for the source is taken out and resumes prefetch.
        val gateway = retiredSwitchGateways.lastOrNull { it.servesSource(sourceUri) } ?: return null
        retiredSwitchGateways.remove(gateway)
        gateway.resumeRangePrefetch()
        logger.i {
            "GarlenexPlayer quality_switch_reuse_retired_gateway root=${gateway === sessionRootGateway}"
        }
        return gateway
    }


    private fun elapsedRealtimeMs(): Long = SystemClock.elapsedRealtime()


    internal fun updateBufferingState(state: PlayState) {
        // Buffer ahead is not reported for IDLE or ERROR.
        networkDiagnostics.bufferingChanged(
            isBuffering = state == PlayState.BUFFERING,
            bufferAheadMs = bufferAheadMsNow().takeIf { state != PlayState.IDLE && state != PlayState.ERROR },
            null,
        )
        buffering.isBuffering.value = state == PlayState.BUFFERING
    }


    private fun updateRenderPathOnly(path: String, reason: String) {
        logger.i {
            "GarlenexPlayer event=rp_follow from=${directOutRenderPath ?: "-"} to=$path why=$reason"
        }
        directOutRenderPath = path
        CrashBreadcrumbs.tag("rp", path)
    }


    internal fun upstreamSilentGiveUp(reason: String, engine: String, trigger: String): Boolean {
        // Null media count when there are no gateways.
        val media = sessionGateways().takeIf { it.isNotEmpty() }?.sumOf { gateway ->
            gateway.kernelMediaBytes
        }
        // The watch decides; on false nothing is given up.
        if (!firstFrameNetSlowWatch.takeSilentGiveUp(reason, engine, firstFrameRenderedState.value, media)) return false
        upstreamSilentGiveUpJob?.cancel()
        val host = firstFrameNetSlowWatch.upstreamSilentHost
        val gateway = sessionRootGateway
        backgroundScope.launch(Dispatchers.Main) {
            val currentSession = sessionRootGateway === gateway
            logger.w {
                "GarlenexPlayer event=upstream_silent_give_up trigger=$trigger reason=$reason " +
                    "from=$engine host=$host sameSession=$currentSession rendered=${firstFrameRenderedState.value} " +
                    "player=${this@MyukoGarlenexMediampPlayer.hashCode()}"
            }
            // Only a session that is still waiting for its first frame is failed.
            if (currentSession && !firstFrameRenderedState.value) {
                singleStartupRoundUri = null
                failOnDeadGateway(
                    GarlenexError.NetworkTimeout("upstream_silent_give_up: host=$host trigger=$trigger"),
                    "upstream_silent",
                )
            }
        }
        return true
    }


    private fun usesPlaybackGateway(uri: String): Boolean {
        // These schemes bypass the gateway; any other scheme, including a missing one, uses it.
        return Uri.parse(uri).scheme !in setOf("rtmp", "rtsp", "zqmf", "zqmfs")
    }


    private fun watchEarlyResumeSeekLanding(seek: EarlyResumeSeek, isPauseResume: Boolean = false, resumePos: Int = -1) {
        // Marks the seek landed on the first processed seek, whatever the position, and removes
        // itself; errors do nothing.
        val initialPositionMs = seek.targetMs
        garlenexPlayer.addAnalyticsListener(
            object : GarlenexAnalyticsListener {
                override fun onPlayerError(eventTime: GarlenexAnalyticsListener.EventTime, error: GarlenexError) {}

                // Only a processed seek lands the early resume seek; other events leave the
                // listener attached.
                override fun onSeekProcessed(eventTime: GarlenexAnalyticsListener.EventTime) {
                    logger.i {
                        "event=${if (isPauseResume) "pause_resume" else "seek"}_sample target_ms=$initialPositionMs " +
                            "actual_ms=${eventTime.positionMs} resume_pos=$resumePos " +
                            "player=${this@MyukoGarlenexMediampPlayer.hashCode()}"
                    }
                    seek.landed = true
                    garlenexPlayer.removeAnalyticsListener(this)
                }
            },
        )
    }


    internal fun watchManifestInvalid(option: SessionPlayOption) {
        val gateway = option.gateway ?: return
        gateway.watchManifestInvalid { host, code ->
            backgroundScope.launch(Dispatchers.Main) {
                // Ignored after a first frame or for another session.
                if (sessionRootGateway !== gateway || firstFrameRenderedState.value) return@launch
                logger.w { "GarlenexPlayer event=manifest_invalid host=$host code=$code" }
                singleStartupRoundUri = null
                failOnDeadGateway(
                    GarlenexError.NetworkTimeout("manifest_invalid: host=$host code=$code"),
                    "manifest_invalid",
                )
            }
        }
    }


    internal fun watchSlowBlockRepeat(option: SessionPlayOption) {
        val watched = slowBlockRepeatCheck ?: return
        slowBlockRepeatCheck = null
        // Needs the armed uri and earlier marks.
        if (watched.armedUri != option.sourceUri || watched.priorMarks.isEmpty()) return
        val gateway = option.gateway ?: return
        // The repeat is reported at most once per watched session.
        val once = AtomicBoolean()
        gateway.watchSlowBlocks { mark ->
            if (!slowBlockRepeated(watched.priorMarks, mark) || !once.compareAndSet(false, true)) return@watchSlowBlocks
            backgroundScope.launch(Dispatchers.Main) {
                logger.w {
                    "GarlenexPlayer event=mao_slow_block_repeat mark=$mark root=${gateway === sessionRootGateway}"
                }
            }
        }
    }


    /** True when MAO timed out on the first frame before rendering and no session gateway received media bytes. */
    private fun zeroMediaFirstFrameFallback(from: EngineType, reason: String, hasRendered: Boolean): Boolean {
        // Only MAO first-frame timeouts before any render, when all session gateways received 0
        // media bytes.
        if (from != EngineType.MAO || hasRendered) return false
        if (!reason.contains("first_frame_timeout", ignoreCase = true)) return false
        val gateways = sessionGateways().takeIf { it.isNotEmpty() } ?: return false
        return gateways.all { it.kernelMediaBytes == 0L }
    }


    private suspend fun garlenexDataFor(data: MediaData): GarlenexData {
        return when (data) {
            is UriMediaData -> {
                // The binding set during play is released with the data.
                val cacheBinding = AtomicReference<PlaybackCacheBinding?>()
                GarlenexData(
                    mediaData = data,
                    releaseResource = {
                        releasePlaybackCacheBinding(cacheBinding.getAndSet(null))
                        data.close()
                    },
                    play = { playUriData(data, cacheBinding) },
                )
            }

            is SeekableInputMediaData -> {
                val currentSources = ConcurrentHashMap.newKeySet<DataSource>()
                GarlenexData(
                    mediaData = data,
                    releaseResource = {
                        currentSources.toList().forEach {
                            it.close()
                        }
                        data.close()
                    },
                    play = {
                        // reset for seek
                        seekRequestGeneration.incrementAndGet()
                        networkDiagnostics.resetSource(PlaybackNetworkOperation.SourceSwitch)

                        if (data.uri.startsWith("file://")) {
                            // File uris play on the main thread.
                            withContext(Dispatchers.Main.immediate) {
                                playLocalFileOnMain(data)
                            }
                        } else {
                            val factory = DataSource.Factory {
                                // Each data source opens its own input, blocking on IO while the
                                // kernel creates the source.
                                val seekableInput = runBlocking(Dispatchers.IO) {
                                    data.createInput()
                                }
                                val source = SeekableInputDataSource(
                                    data,
                                    seekableInput,
                                )
                                // Tracks every opened source so that releasing the data closes them all.
                                object : DataSource by source {
                                    // Closing the wrapper closes the source, untracks it and
                                    // closes the input, even when the source close throws.
                                    override fun close() {
                                        try {
                                            source.close()
                                        } finally {
                                            currentSources.remove(this)
                                            seekableInput.close()
                                        }
                                    }
                                }.also(currentSources::add)
                            }
                            withContext(Dispatchers.Main.immediate) {
                                // Starts through the takeover helper on the main thread.
                                garlenexDataForTakeover(this@MyukoGarlenexMediampPlayer, factory, data)
                            }
                        }
                    },
                )
            }
        }
    }


    override fun forceSoftwareDecodeOnNextPlay() { forceSoftwareDecodeNextPlay = true }

    override val audioTrackMenu: StateFlow<AudioTrackMenu>
        get() = audioTrackController.menu


    override val currentPlaybackState: PlaybackState
        get() = playbackState.value


    override val impl: GarlenexPlayer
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
        slowBlockRepeatCheck = SlowBlockRepeatCheck(sourceUri, priorMarks.toList())
    }


    override fun armSlowStartHostCheck(sourceUri: String) {
        slowStartHostCheck =
            SlowStartHostCheck(
                armedUri = sourceUri,
                failedHosts = sessionFailedHosts.toSet(),
                previousSourceUri = lastStartedSourceUri,
            )
    }


    override fun beginSourceRenewal() {
        playbackGateway?.beginSourceRenewal()
        lastSourceRenewalRenewed = false
        sourceRenewalInFlight.value = true
    }


    override fun endSourceRenewal(lastSourceRenewalRenewed: Boolean) {
        playbackGateway?.endSourceRenewal(lastSourceRenewalRenewed)
        this.lastSourceRenewalRenewed = lastSourceRenewalRenewed
        sourceRenewalInFlight.value = false
    }


    // 实时前向缓冲读数超过 2.5s 未更新即视为过期
    override fun bufferAheadMs(): Long? {
        // Null without a live sample or when it is older than 2.5 s. A live 0 is replaced by the
        // estimate when one exists: live 0 with estimate 3200 gives 3200.
        val live = lastLiveBufferAheadMs ?: return null
        if (SystemClock.uptimeMillis() - lastLiveBufferAheadAtMs > 2_500L) return null
        return vetoBufferAheadMs(live, lastEstimatedBufferAheadMs)
    }


    override fun canForceSoftwareDecode(): Boolean {
        // A null reflective call means the kernel lacks the method, so the answer is false.
        val invoke = canForceSoftwareDecodeCall ?: return false
        // The call's cast runs inside runCatching, so a non-Boolean result also falls back to false.
        return runCatching { invoke(garlenexPlayer) }
            .onFailure {
                Logger.w { "GarlenexPlayer canForceSoftwareDecode failed: ${it::class.simpleName}" }
            }.getOrDefault(false)
    }


    override fun closeImpl() {
        // A constructor that threw left the player half built; teardown is skipped.
        if (!fullyConstructed) {
            Logger.w { "closeImpl on half-constructed player, skip" }
            return
        }
        if (directOutHandover.inHandover) {
            Logger.i { "GarlenexPlayer direct_out handover_unverified at=close" }
        }
        runCatching {
            // MAO cache keep failures are ignored.
            noteMaoCacheKeepLeave()
            MaoCacheKeep.playing(null)
        }
        runCatching { softDecodePrewarmSlot.discard("close") }
        runCatching { attachP2pRoomWorker.shutdown() }
        // 逐层 finally：前一步抛出时内核释放、网络监听停止与缓存绑定释放仍然执行
        try {
            // Frame stats are captured before host state closes.
            refreshLastFrameStats()
            closeHostState()
        } finally {
            try {
                // The kernel release runs even if host teardown threw.
                kernelReleaseGate.release { garlenexPlayer.release() }
                releasingForDirectOut = true
            } finally {
                // The network monitor stop runs on main; off main it is posted there and logged.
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
                // Remaining cache bindings are released last.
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


    internal fun coverMediaKey(): String? {
        val lastStartedSourceUri = this.lastStartedSourceUri
        // Key from the last started uri and its scope; null without a started uri.
        return coverMediaKeyOf(lastStartedSourceUri, MediaCacheScopeRegistry.scopeFor(lastStartedSourceUri))
    }


    // Segment durations in seconds when the current gateway serves mediaUrl.
    override fun currentSegmentDurationsSec(mediaUrl: String): List<Double>? =
        playbackGateway
            ?.takeIf { it.servesSource(mediaUrl) }
            ?.mediaSegmentDurationsMs()
            ?.takeIf { it.isNotEmpty() }
            ?.map { it / 1000.0 }


    override fun currentSlowBlocks(): List<SlowBlockMark> =
        sessionRootGateway?.slowBlocks() ?: emptyList()


    internal fun directOutWatchdogMs(): Long = directOutWatchdogMs.invoke()


    // Fails the session as dead: stops the stall watch and any hold, sets the flag that makes the
    // listener ignore the kernel, closes gateways, stops the kernel and publishes a terminal
    // error.
    @VisibleForTesting
    internal fun failOnDeadGateway(error: GarlenexError, tag: String) {
        firstFrameStallJob?.cancel()
        firstFrameStallJob = null
        firstFrameStallWatch.markFired()
        cancelErrorHold()
        // Set before the kernel stops, so its callbacks from the stop are ignored.
        deadGatewayHeld = true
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


    internal fun isDirectOutAllowed(): Boolean {
        // Runs the decision and records eligibility and the default mode; a reason means GL is
        // used and reported.
        val decision = decideDirectOut()
        directOutEligibleNow = decision.defaultEligible
        RenderModeStore.reportDefault(
            if (decision.defaultEligible) RenderMode.DIRECT else RenderMode.GL,
            decision.defaultByRemote,
            decision.forcedGl,
            Build.VERSION.SDK_INT < 27,
        )
        val reason = decision.reason ?: return true
        onDirectOutReport("gl", reason, null)
        return false
    }


    internal fun isGlPauseEnabled(): Boolean = runCatching { glPauseEnabled() }.getOrDefault(false)


    internal fun isPausedForDirectOut(): Boolean = playbackState.value == PlaybackState.PAUSED


    internal fun isPlayingForDirectOut(): Boolean = playbackState.value == PlaybackState.PLAYING


    internal fun isReleasingForDirectOut(): Boolean = releasingForDirectOut


    internal fun isStoppedForCoverHandoff(): Boolean {
        // True only before a first frame and outside playing or paused states.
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


    // 内核报告直出渲染路径:reason 非空时拼入路径,fails 非空时累计一次直出回退
    internal fun onDirectOutReport(path: String, reason: String?, fails: Int?) {
        // Example: path gl with reason r gives gl:r.
        directOutRenderPath = if (reason != null) "$path:$reason" else path
        // 路径写入崩溃 breadcrumb,tag「rp」=render-path
        directOutRenderPath?.let { CrashBreadcrumbs.tag("rp", it) }
        // A non-null fails adds one fallback, whatever its value.
        if (fails != null) directOutFallbackCount++
        renderModePromptDetector.resetBaseline()
        Logger.i {
            "GarlenexPlayer direct_out path=$path reason=${reason ?: "-"} fails=${fails ?: "-"} " +
                "model=${android.os.Build.MODEL} soc=${directOutSocLabel ?: "-"} " +
                "sdk=${android.os.Build.VERSION.SDK_INT} tier=${engineTierLabel()}"
        }
    }


    // 视频 GL 线程等待超时:交给 GL 卡顿追踪并打 Info 日志。site=触发点,waitedMs=实际等待时长
    internal fun onGlWaitTimeout(site: String, waitedMs: Long) {
        glStallTracker.onGlWaitTimeout(site, waitedMs)
        Logger.i { "GarlenexPlayer event=gl_wait_timeout site=$site waitedMs=$waitedMs player=${this@MyukoGarlenexMediampPlayer.hashCode()}" }
    }


    /**
     * 宿主确认一帧已绘出;首帧就此翻为已呈现时打日志。
     */
    internal fun onHostFrameDrawn() {
        val wasPresented = firstFramePresentGate.presented.value
        firstFramePresentGate.onHostDrawn()
        // Logs only the change to presented.
        if (!wasPresented && firstFramePresentGate.presented.value) {
            Logger.i { "GarlenexPlayer event=first_frame_presented player=${this.hashCode()} direct_face=$directFaceAttached" }
        }
    }


    // 内核上报软解切换:本次打开内只上报首次(CAS 防重)
    internal fun onKernelSoftwareDecodeSwitched(reason: String) {
        if (!kernelSoftwareDecodeSwitchedThisOpen.compareAndSet(false, true)) return
        emitSoftwareDecodeSwitch(SoftwareDecodeSwitch(SoftwareDecodeSwitch.Source.KERNEL, reason))
    }


    // 宿主页登记/更新其播放器 surface 挂载点;活跃页且应用在前台时补发挂载前积压的 fallback 报告,非活跃页则清空积压
    internal fun onSurfaceMountChanged(mount: Any, activePage: Boolean, appForeground: Boolean, resumed: Boolean) {
        // Replaces the state of this mount.
        surfaceMounts[mount] = SurfaceMount(activePage, appForeground, resumed)
        if (directOutHandover.onMountReported(activePage, firstFrameRenderedState.value)) {
            Logger.i { "GarlenexPlayer direct_out handover_enter" }
        }
        syncHostBackground()
        noteOutputSurfaceChanged()
        reportSurfaceVisible()
        // An active foreground page releases held fallback records as late records; an inactive
        // page drops them.
        if (activePage && appForeground) {
            for (record in unmountedFallbacks.takeOnMounted()) {
                Logger.i { "GarlenexPlayer engine_fallback_late id=${record.id} finished=${record.finished} mounted=true" }
                fallbackRecordFlow.tryEmit(record)
                fallbackReportTracker.markOpenOnScreen(record.id)
            }
        } else if (!activePage) {
            unmountedFallbacks.clear()
        }
        refreshFirstFrameStallWatch()
    }


    // 宿主页注销其 surface 挂载点
    internal fun onSurfaceMountRemoved(mount: Any) {
        surfaceMounts.remove(mount)
        syncHostBackground()
        noteOutputSurfaceChanged()
        reportSurfaceVisible()
        refreshFirstFrameStallWatch()
    }


    // 视频视图附着/分离计数,驱动 videoViewAttachedState 与首帧呈现闸
    internal fun onVideoViewAttached() {
        attachedVideoViewCount += 1
        videoViewAttachedState.value = true
        firstFramePresentGate.onSurfaceAttached(true)
        noteOutputSurfaceChanged()
    }


    internal fun onVideoViewDetached() {
        // Never below 0 on an unbalanced detach.
        if (attachedVideoViewCount > 0) attachedVideoViewCount -= 1
        videoViewAttachedState.value = attachedVideoViewCount > 0
        firstFramePresentGate.onSurfaceAttached(attachedVideoViewCount > 0)
        noteOutputSurfaceChanged()
    }


    override fun pause() = garlenexPlayer.pause()


    // 等缓存预热就绪后起播云点播;无票据源或票据上下文时降级到 fallbackUrl,fallbackUrl 也为空则抛出
    suspend fun playCloudVod(vod: Playable.CloudVod) {
        // Waits for the MAO cache prewarm.
        MaoCachePrewarm.awaitReady(context.cacheDir)
        val sourceIntercept = CloudVodPlayGate.ticketSource
        val ticketContext = vod.ticketContext
        // Without a ticket source or context, falls back to the plain url, or throws when that url
        // is blank.
        if (sourceIntercept == null || ticketContext == null) {
            Logger.i { "GarlenexPlayer event=cvod_fallback reason=no_ticket_source videoId=${vod.videoId} has_fallback=${if (vod.fallbackUrl.isNotBlank()) 1 else 0}" }
            if (vod.fallbackUrl.isBlank()) throw UnsupportedOperationException("Playable.CloudVod has no ticket source (videoId=${vod.videoId})")
            setMediaData(UriMediaData(vod.fallbackUrl, vod.fallbackHeaders))
            return
        }
        // 主线程:装内核票据会话,经起播接管闸启动本次会话
        withContext(Dispatchers.Main.immediate) {
            seekRequestGeneration.incrementAndGet()
            networkDiagnostics.resetSource(PlaybackNetworkOperation.SourceSwitch)
            garlenexPlayer.setCloudVodSession(
                CloudVodSession(
                    vod.gatewayHost,
                    CloudVodTicketBridge(sourceIntercept, ticketContext, vod.videoId),
                    false,
                ),
            )
            val mediaUri = CloudVodUri.build(vod.videoId)
            val option = SessionPlayOption(
                PlayOption.Builder().playbackSpeed(startupPlaybackSpeed()).build(),
                playbackSessionTracker.beginSession(),
                mediaUri,
                null,
            )
            // The session starts through the takeover gate.
            playTakeoverGate.awaitTakeover(option.sessionId) { startPreparedPlayback(option) }
        }
    }


    suspend fun playLocal(file: File, mediaCrypto: MediaCrypto?, isHls: Boolean) {
        MaoCachePrewarm.awaitReady(context.cacheDir)
        withContext(Dispatchers.Main.immediate) {
            seekRequestGeneration.incrementAndGet()
            networkDiagnostics.resetSource(PlaybackNetworkOperation.SourceSwitch)
            // Encrypted files read through the decrypting source behind a virtual uri; plain files
            // read directly.
            val baseFactory: DataSource.Factory = if (mediaCrypto != null) {
                DataSource.Factory { EncryptedDataSource(mediaCrypto) }
            } else {
                DataSource.Factory { FileDataSource() }
            }
            // Encrypted files are played through a virtual URI that is mapped back onto the decrypting source.
            val url: String
            val factory: DataSource.Factory
            if (mediaCrypto != null) {
                url = GarlenexVirtualUri.wrap(Uri.fromFile(file).toString(), isHls)
                factory = DataSource.Factory { VirtualUriMappingDataSource(baseFactory.createDataSource()) }
            } else {
                url = Uri.fromFile(file).toString()
                factory = baseFactory
            }
            val option = playOption(factory, url)
            playTakeoverGate.awaitTakeover(option.sessionId) { startPreparedPlayback(option) }
        }
    }


    override suspend fun prepareSeamlessSwitchTimeline(mediaUrl: String): List<Double>? {
        // Gateway on the main thread, timeline on IO; null when no gateway can be prepared.
        val gateway = withContext(Dispatchers.Main.immediate) {
            obtainPreparedSwitchGateway(mediaUrl)
        } ?: return null
        val load = backgroundScope.async(Dispatchers.IO) {
            loadTimelineThroughGateway(gateway)
        }
        return load.await()
    }




    internal fun requestedStartPositionForCoverMs(): Long =
        EngineFallbackGuard.requestedStartPositionMs(startupResumeHintMs, requestStartPositionMs)


    @VisibleForTesting
    internal fun resetSeekClampForNewMedia() {
        seekClampDurationMs = 0L
    }


    override fun prewarmSoftwareDecode(positionMs: Long): Boolean {
        val now = SystemClock.elapsedRealtime()
        // Decision time, for the later delay log.
        softDecodeDecisionAtMs = now
        val src = softDecodePrewarmSource
        val uri = src?.uri
        // Skip reasons: no source, a scheme without gateway, or a uri the gateway cannot proxy.
        val reason = when {
            src == null || uri == null -> "no_source"
            !usesPlaybackGateway(uri) -> "no_gateway"
            !GarlenexPlaybackGateway.canProxy(uri, Uri.parse(uri).scheme) -> "not_proxyable"
            else -> null
        }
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
            // The prewarm gateway uses the session's late key source and tail moov hook.
            val gateway = newPlaybackGateway(
                uri, factory, gate, tailPool,
                sessionLateKeySource, sessionTailMoovHook,
            )
            SoftDecodePrewarm(gateway, baseFactory, gate, factory, tailPool, now)
        }
        val prewarm = built.getOrElse { e ->
            softDecodePrewarmSlot.discard("build_failed")
            logger.w { "GarlenexPlayer event=soft_decode_prewarm_failed error=${e::class.simpleName}" }
            return false
        }
        // Offered to the slot, which may discard an earlier prewarm.
        softDecodePrewarmSlot.offer(uri, prewarm)
        val resumeMs = positionMs.coerceAtLeast(0L)
        // Warms at the resume position; the second argument is true only for a positive position.
        prewarm.gateway.warmAt(resumeMs, resumeMs > 0L, 6000L)
        // HLS 源：后台经 gateway 拉取分段 timeline，并记录结果与耗时。
        if (isHlsPlaylistUri(uri)) {
            // HLS playlists load their timeline in the background; only the result is logged.
            backgroundScope.launch(Dispatchers.IO) {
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
        staleDrainHandler.postDelayed({ softDecodePrewarmSlot.discardIfHolding(prewarm, "stale") }, 8_000L)
        logger.i { "GarlenexPlayer event=soft_decode_prewarm_start resumeMs=$resumeMs hls=${isHlsPlaylistUri(uri)}" }
        return true
    }


    // Publishes an error as player state: kind, details, ERROR state, takeover gate and report
    // tracker.
    @VisibleForTesting
    internal fun publishErrorForRequest(raw: GarlenexError, requestPositionMs: Long?, terminal: Boolean) {
        // 确认断网时改写错误；读取网络状态失败按未断网处理。
        val effectiveRaw = networkLostRewrite(
            raw,
            runCatching { networkDefinitelyOffline() }.getOrDefault(false),
        )
        if (effectiveRaw !== raw) {
            logger.w { "GarlenexPlayer event=net_lost_rewrite from=${raw.code} to=${effectiveRaw.code} message=${raw.message}" }
        }
        // publishError passes the active request id's value as the second argument.
        publishedErrorRequest.onPublished(requestPositionMs, terminal)
        terminalErrorLatch.onErrorPublished(effectiveRaw.code, terminal)
        // The gateway's upstreamUnreachableAgoMs fills the position argument, so a Media3
        // stuck-playing error becomes Io only when that value is in 0..15000.
        lastErrorKind.value = effectiveRaw.toPlayerErrorKind(playbackGateway?.upstreamUnreachableAgoMs)
        mutableLastError.value = effectiveRaw
        // 解码失败（排除解码器创建失败）时为本次播放的媒体缓存换代。
        if (
            lastErrorKind.value == PlayerErrorKind.Decode &&
            !isDecoderCreateFailure(effectiveRaw.message)
        ) {
            // A decode error other than decoder creation bumps the scope's cache generation;
            // cacheKeyInScope then builds keys with the new generation.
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
        // The tracker's current failure details when present, else a resource kind from the
        // credential status.
        val details = playbackSessionTracker.currentFailure()?.toPlayerErrorDetails()
            ?: PlayerErrorDetails(
                failedResourceKind = if (credentialRejectionStatus != null) {
                    PlayerFailedResourceKind.Segment
                } else {
                    PlayerFailedResourceKind.Other
                },
            )
        lastErrorDetails.value = details.copy(
            "ZQ_${effectiveRaw.code}",
            effectiveRaw.message,
            details.httpStatusCode ?: credentialRejectionStatus,
        )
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
        // Gateway sources are mapped to the gateway's proxy uri first.
        val refreshed = credentialRefreshUri(mediaUrl)
        if (!GarlenexPlaybackGateway.isKernelSafeUri(refreshed)) {
            logger.w { "credential refresh uri is not safe for engine, skipped: length=${mediaUrl.length}" }
            return
        }
        garlenexPlayer.refreshSource(refreshed)
    }


    override fun resume() {
        // Resuming after finish does nothing.
        if (playbackState.value == PlaybackState.FINISHED) return // 已播完：不重启引擎
        if (skipOnDeadGateway("resume")) return
        // Recorded with the published-error tracker before the kernel resumes.
        publishedErrorRequest.onResumeRequested()
        garlenexPlayer.resume()
    }


    override fun seekTo(positionMillis: Long) {
        if (skipOnDeadGateway("seek")) return
        // Clamped to the known duration.
        val target = clampedSeekTarget(positionMillis)
        // A plain seek drops any quality-switch mark.
        accurateSeekMarked = false
        seekRequestGeneration.incrementAndGet()
        // 显式 seek 重置 fallback 守卫。
        fallbackGuard.onExplicitSeek()
        // seek 到新位置：首帧停滞观测重新计起。
        firstFrameStallWatch.onSeek()
        syncFirstFrameStallTimer()
        // 显式 seek 关闭当前卡顿区间。
        closeMaoStallEdge()
        playbackGateway?.armRecoveryOpenBudget()
        performSeek(target)
    }


  override suspend fun seekToAndAwaitConfirmation(positionMillis: Long): SeekConfirmationResult {
    val clampedPositionMillis = clampedSeekTarget(positionMillis)
    val accurateSeek = accurateSeekMarked
    accurateSeekMarked = false

    val seekToUse = earlyResumeSeek
    // An inaccurate early seek is not reused for an accurate request.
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
        // Already landed at this target: confirmed without seeking.
        EarlyResumeSeekPolicy.Reuse.CONFIRMED -> {
            earlyResumeSeek = null
            accurateSeekReasonLatch.onMarkUnused()
            logger.i {
                "seek confirmed target=$clampedPositionMillis result=Confirmed reuse=early_resume_seek"
            }
            return SeekConfirmationResult.Confirmed
        }

        // Waits for the early seek instead of seeking again.
        EarlyResumeSeekPolicy.Reuse.AWAIT_LANDING -> {
            earlyResumeSeek = null
            accurateSeekReasonLatch.onMarkUnused()
            logger.i { "seek await early_resume_seek target=$clampedPositionMillis" }
            return awaitSeekConfirmation(clampedPositionMillis, seekToUse)
        }

        EarlyResumeSeekPolicy.Reuse.SEEK -> {
        }
    }
    // Otherwise a new seek is issued.
    return awaitSeekConfirmation(clampedPositionMillis)
  }


  override fun selectAudioTrack(index: Int) {
    audioTrackController.selectAudioTrack(index)
  }


  override suspend fun setDataImpl(data: MediaData): GarlenexData {
    // New media drops the clamp duration until the kernel reports one.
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
    // Promotion takes over owned tail fetches and retries deferred ones on the root gateway.
    if (promoted) {
      TailMoovStore.shared.promoteOwnedBy(this)
      sessionRootGateway?.retryDeferredTailMoov()
      sessionRootGateway?.onPromotedToForeground()
    }
  }


  override fun stopPlaybackImpl() {
    CrashBreadcrumbs.add("play", "stop ${garlenexPlayer.activeEngine}")
    // A stop ends a dead-gateway state.
    deadGatewayHeld = false
    // 画面仍在前台显示时，停之前留住最后一帧
    if (firstFrameRenderedState.value && attachedVideoViewCount > 0 &&
        hasActiveForegroundMount() && Looper.myLooper() == Looper.getMainLooper()
    ) {
      // Snapshot only on the main thread, with a rendered frame on an active visible mount.
      ReopenFrameHold.snapshot(this, "stop")
    }
    noteMaoCacheKeepLeave()
    MaoCacheKeep.playing(null)
    startupSpeedHold.cancel()
    cancelErrorHold()
    fallbackGuard.reset()
    fallbackPinTracker.reset()
    softDecodePrewarmSlot.onStop()
    val stopStartedAt = SystemClock.elapsedRealtime()
    // Gateways close before the kernel stops.
    closePlaybackGateway()
    garlenexPlayer.stop()
    // Logs the stop time while a prewarm is pending.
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
    // A stopped player reports READY at position 0.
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
    // Blank urls, and urls failing the kernel uri check, are refused.
    if (mediaUrl.isBlank()) {
      return false
    }
    if (!GarlenexPlaybackGateway.isKernelSafeUri(mediaUrl)) {
      return false
    }
    // Declined when the engine is pinned by source or the new url would force Media3.
    if (!enginePinnedBySource && !shouldForceMedia3ForUhd(mediaUrl)) {
      this.requestQualityLabel = requestQualityLabel
      playbackCacheScope.set(MediaCacheScopeRegistry.scopeFor(mediaUrl))
      audioTrackController.onSourceChanged()
      keepSourceUri.set(mediaUrl)
      // A negative position reports 0.
      seamlessSwitchTargetMs = positionMs.coerceAtLeast(0L)
      currentPositionMillis.value = seamlessSwitchTargetMs
      firstFrameRenderedState.value = false
      requestRenderedState.value = false
      firstFramePresentGate.reset()
      firstFrameStallWatch.onNewRequest()
      firstFrameNetSlowWatch.onNewRequest()
      syncFirstFrameStallTimer()
      // Builds or reuses the gateway and makes it current before the kernel refresh.
      val switchUri = seamlessSwitchUri(mediaUrl, seamlessSwitchTargetMs)
      sampleGlTexFail()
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
    // The duration also bounds seeks.
    this.seekClampDurationMs = seekClampDurationMs
    mediaProperties.value = MediaProperties(null, seekClampDurationMs)
  }


  // Both pause states pause the seek's time-to-live.
  private fun isSeekTtlPaused(state: PlaybackState): Boolean =
      state == PlaybackState.PAUSED || state == PlaybackState.PAUSED_BUFFERING


  override suspend fun startPlayer(data: GarlenexData) {
    // Waits for the cache prewarm before play.
    MaoCachePrewarm.awaitReady(context.cacheDir)
    data.play()
  }


  // 主线程直接读引擎位置，其他线程读最近一次发布的值
  override fun getCurrentPositionMillis(): Long =
      if (Looper.myLooper() == Looper.getMainLooper()) {
        // The main thread reads the kernel position through the same adjustment; other threads get
        // the last published value.
        reportedPositionMs(garlenexPlayer.currentPosition)
      } else {
        currentPositionMillis.value
      }

    // Own scope on Default with a SupervisorJob, separate from backgroundScope, so one failing
    // child does not cancel the others.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    private val streamingPreviewGenerationRef = AtomicLong()

    private val seamlessQualitySwitchRequestIdRef = AtomicLong()

    private val softwareDecodeFallbackRetryTokenRef = AtomicLong()


    /**
     * A seamless switch builds its gateway from the session's gateway factory, so it is supported
     * while a session holds one; evaluated on every read.
     */
    val supportsSeamlessQualitySwitch: Boolean get() = sessionGatewayFactory != null


    private val active = MutableStateFlow<ActiveSession?>(null)

    // Starts at the constructor's decodePriority, null by default.
    private val pendingDecodePriority = MutableStateFlow(decodePriority)

    private val seekGateway = AtomicReference<GarlenexPlaybackGateway?>(null)

    // Starts as an active, foreground, resumed mount.
    private val mount = MutableStateFlow(SurfaceMount(activePage = true, appForeground = true, resumed = true))

    // Starts at Idle.
    private val stage = MutableStateFlow<PlayerStage>(PlayerStage.Idle)


    // 最新理论可播放进度：软解 startup hold 期间 position 追平它而非停住，避免 overlay 里
    // position/duration 卡死、进度条自减。用 StateFlow 因 onSessionActiveChanged 不接 CoroutineScope。
    private val latestPlayableBufferedMs = MutableStateFlow(0L)


    private var softwareDecodeFallbackRetrySessionId = 0L



    init {
        // Last init block: runs only if every initializer above succeeded, then confirms the
        // kernel construction and enables closeImpl.
        KernelConstructionGuard.constructed()
        fullyConstructed = true
    }


    // 当前会话的重建参数
    data class SessionPlayOption(
        val option: PlayOption,
        val sessionId: Long,
        val uri: String,
        /** 主会话 gateway 实例 */
        val gateway: GarlenexPlaybackGateway?,
        /** 主数据源工厂 */
        val gatewayFactory: DataSource.Factory? = null,
        val cancelUpstream: (Thread) -> Unit = {},
        val prefetchFactory: DataSource.Factory? = null,
        val lateKeySource: GarlenexPlaybackGateway.LateKeySource? = null,
        val tailMoov: GarlenexPlaybackGateway.TailMoovHook? = null,
        /** 预热目标的源 uri（默认 = uri） */
        val sourceUri: String = uri,
    )


    // 软解预热条目：gateway、上游/预取数据源工厂及创建时刻
    internal class SoftDecodePrewarm(
        val gateway: GarlenexPlaybackGateway,
        val upstream: DataSource.Factory,
        val cancelUpstream: (Thread) -> Unit,
        val factory: SwappableDataSourceFactory,
        val prefetch: SwappableDataSourceFactory,
        val atElapsedMs: Long,
    )
}

// 后台关闭网关用的单线程守护执行器
private val gatewayCloser: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
    Thread(runnable, "zq-gateway-close").apply { isDaemon = true }
}

/**
 * Reads the current threshold at each call.
 */
private fun maoStallEdgeThresholdMs(): Long = MaoStallEdgeSwitch.thresholdMs

/**
 * Null when the kernel lacks the method or the reason.
 */
private fun qualitySwitchSeekReasonCall() = MyukoGarlenexMediampPlayer.seekReasonCall("QUALITY_SWITCH")

/**
 * Null until the network watch reports.
 */
private fun defaultNetworkFast(): Boolean? = MyukoGarlenexMediampPlayer.defaultNetworkFastOrNull()

/**
 * Matched case-sensitively by isEngineNetworkError; a substring hit anywhere in the message
 * classifies it as Io.
 */
private val ENGINE_NETWORK_ERROR_HINTS = listOf("MAO 网络错误", "网络不可用", "网络超时 (IJK:")

/**
 * Matched ignoring case by isDecoderCreateFailure.
 */
private val DECODER_CREATE_FAILURE_HINTS = listOf(
    "视频解码器创建失败",
    "NO_EXCEEDS_CAPABILITIES",
    "Decoder init failed",
    "DecoderInitializationException",
)

/**
 * Range 错页路由的跳过原因。
 *
 * @param activeEngine 本会话实际播放引擎
 * @param preferredEngine 偏好引擎
 * @return 非 null = 跳过原因名（"off" / "mao_ok" / "engine"）；null = 不跳过。
 */
internal fun byterangeRouteSkipReason(
    enabled: Boolean,
    activeEngine: EngineType,
    preferredEngine: EngineType,
    unsupportedKind: UnsupportedByterangeKind?,
): String? {
    // Checks run in order: disabled wins, then an unsupported kind that MAO plays, and only then
    // engine choice. Example: enabled, kind null, active MAO, preferred IJK gives "engine".
    if (!enabled) return "off"
    if (unsupportedKind != null && unsupportedKind.maoPlays) return "mao_ok"
    // True when the session already runs on MEDIA3 or the preference is MEDIA3 or IJK; an AUTO or
    // MAO preference with a non-MEDIA3 active engine returns null.
    val optsMao = activeEngine == EngineType.MEDIA3 ||
        preferredEngine == EngineType.MEDIA3 || preferredEngine == EngineType.IJK
    return if (optsMao) "engine" else null
}

/**
 * 封面媒体 key：scope 的 videoId 与 episodeKey 均非空时为 `ep:<episodeKey>`，否则回退 `uri:<uri>`。
 * uri 为 null/blank → null。
 */
internal fun coverMediaKeyOf(uri: String?, scope: MediaCacheScope?): String? {
    // A blank uri gives null before the scope is looked at.
    if (uri.isNullOrBlank()) return null
    // Both ids must be non-blank, so a scope with videoId "" and episodeKey "e1" and uri "u" still
    // yields "uri:u".
    val epKey = scope?.takeIf { it.videoId.isNotBlank() && it.episodeKey.isNotBlank() }
        ?.episodeKey
    return if (epKey != null) "ep:$epKey" else "uri:$uri"
}

/**
 * [PreferredEngine] → [EngineType]；MAO/IJK 的本地库不可用时降级为 AUTO。
 */
internal fun engineTypeFor(
    preference: PreferredEngine,
    maoNativeAvailable: () -> Boolean,
    ijkNativeAvailable: () -> Boolean,
): EngineType =
    when (preference) {
        // Each availability lambda is invoked only for its own preference, so one call probes at
        // most one native library.
        PreferredEngine.MAO -> if (maoNativeAvailable()) EngineType.MAO else EngineType.AUTO
        // MEDIA3 needs no native check.
        PreferredEngine.MEDIA3 -> EngineType.MEDIA3
        PreferredEngine.IJK -> if (ijkNativeAvailable()) EngineType.IJK else EngineType.AUTO
        PreferredEngine.AUTO -> EngineType.AUTO
    }

/** IJK 网关直连重试的跳过原因；null = 可以重试。 */
internal fun ijkGatewayDirectRetrySkipReason(
    forcedSoftware: Boolean,
    isIjk: Boolean,
    rendered: Boolean,
    gatewayHttpStatus: Int?,
    alreadyRetried: Boolean,
    hasDirectUri: Boolean,
): String? {
    // The first failing check names the reason, so a rendered non-IJK session reports "not_ijk",
    // not "rendered".
    if (!forcedSoftware) return "not_forced_soft"
    if (!isIjk) return "not_ijk"
    if (rendered) return "rendered"
    if (alreadyRetried) return "already_retried"
    // Only a gateway status in 400..499 qualifies: 404 passes, while 500 or null gives
    // "no_gateway_4xx".
    if (gatewayHttpStatus == null || gatewayHttpStatus !in 400..499) return "no_gateway_4xx"
    // A direct uri is needed to retry without the gateway.
    if (!hasDirectUri) return "no_direct_uri"
    return null
}

/**
 * Null or empty messages are never decoder failures.
 */
internal fun isDecoderCreateFailure(message: String?): Boolean {
    // Matching ignores case, so a message containing decoder init failed in lowercase matches.
    if (message.isNullOrEmpty()) return false
    return DECODER_CREATE_FAILURE_HINTS.any { message.contains(it, ignoreCase = true) }
}

/**
 * A null or empty message is never a network error.
 */
internal fun isEngineNetworkError(message: String?): Boolean {
    if (message.isNullOrEmpty()) return false
    // Unlike the decoder check, this comparison is case-sensitive.
    return ENGINE_NETWORK_ERROR_HINTS.any { message.contains(it) }
}

/**
 * toPlayerErrorKind treats a match here as Decode, checked after the numeric code ranges.
 */
internal fun isMidStreamDecodeError(message: String?): Boolean =
    !message.isNullOrEmpty() && message.contains("视频解码错误")

/** 有效音轨：类型为音频（1）且声道数大于 0。 */
internal fun MaoEngine.TrackInfo.isEffectiveAudioTrack(): Boolean =
    type == 1 && channels > 0

/** MAO 音轨 → mediamp 音轨；名称依次取标题、语言、「音轨N」。 */
internal fun mapMaoAudioTracks(tracks: List<MaoEngine.TrackInfo>): List<AudioTrack> =
    tracks.filter { it.isEffectiveAudioTrack() }.mapIndexed { position, info ->
        val language = info.language.takeUnless { it.isBlank() }
        // Blank title or language counts as absent. position counts only effective tracks after
        // filtering, so the second effective track with neither title nor language gets the
        // fallback name ending in 2.
        val title = info.title.takeUnless { it.isBlank() }
        // The engine's own index, not the list position, fills the first two arguments;
        // selectedMaoAudioIndex returns that same index.
        AudioTrack(
            info.index.toString(),
            info.index.toString(),
            title ?: language ?: "音轨${position + 1}",
            if (language != null) listOf(TrackLabel(language, language)) else emptyList(),
        )
    }

/**
 * Engine index of the first selected effective track; null when none is selected or the list is
 * empty.
 */
internal fun selectedMaoAudioIndex(tracks: List<MaoEngine.TrackInfo>): Int? =
    tracks.filter { it.isEffectiveAudioTrack() }.firstOrNull { it.selected }?.index

/** 网络已断开时把 IO 类错误改写为 [GarlenexError.NetworkUnreachable]。 */
internal fun networkLostRewrite(error: GarlenexError, networkLost: Boolean): GarlenexError {
    // Online, or already NetworkUnreachable, returns the error unchanged.
    if (!networkLost || error is GarlenexError.NetworkUnreachable) return error
    // Only Io errors are rewritten; Decode and Unknown errors keep their identity even with the
    // network lost.
    return if (error.toPlayerErrorKind() == PlayerErrorKind.Io) GarlenexError.NetworkUnreachable else error
}

/**
 * Offline, every kind except Decode skips the fallback, Unknown included.
 */
internal fun offlineSkipsEngineFallback(offline: Boolean, error: GarlenexError): Boolean =
    offline && error.toPlayerErrorKind() != PlayerErrorKind.Decode

/**
 * All four conditions must hold; a Decode or Unknown error never keeps the engine here.
 */
internal fun onlineNetworkErrorKeepsEngine(
    online: Boolean,
    engineExcluded: Boolean,
    engineHealthy: Boolean,
    error: GarlenexError,
): Boolean =
    online && !engineExcluded && engineHealthy && error.toPlayerErrorKind() == PlayerErrorKind.Io

/**
 * Once entered from PLAYING, the flag stays true across consecutive BUFFERING states; any
 * non-BUFFERING state clears it.
 */
internal fun pausedByBufferingAfter(
    state: PlayState,
    previous: PlaybackState,
    pausedByBuffering: Boolean,
): Boolean =
    state == PlayState.BUFFERING && (previous == PlaybackState.PLAYING || pausedByBuffering)

/** 同一 URL 且间隔在 0..10000ms 内时，预备切换的网关可复用。 */
internal fun preparedSwitchGatewayReusable(slotUrl: String, url: String, elapsedMs: Long): Boolean =
    slotUrl == url && elapsedMs in 0..10_000

/** Media3 在 PLAYING 中卡住（引擎错误码 1003）。 */
internal fun GarlenexError.isMedia3StuckPlaying(): Boolean =
    this is GarlenexError.PlaybackFailed &&
        engineName == "MEDIA3" &&
        engineErrorCode == 1003

/**
 * Branch order settles overlaps: numeric ranges beat message hints, and decode hints are checked
 * before network hints. Example: code 1500 is Io whatever the message; a code outside both ranges
 * with a message matching decoder and network hints is Decode.
 */
internal fun GarlenexError.toPlayerErrorKind(): PlayerErrorKind = when {
    // Codes 1000..1999 are Io and 2000..2999 Decode, whatever the message.
    code in 1000 until 2000 -> PlayerErrorKind.Io
    code in 2000 until 3000 -> PlayerErrorKind.Decode
    isDecoderCreateFailure(message) -> PlayerErrorKind.Decode
    isMidStreamDecodeError(message) -> PlayerErrorKind.Decode
    // A PlaybackFailed's own network flag is checked before the message hints.
    this is GarlenexError.PlaybackFailed && this.isEngineNetworkError -> PlayerErrorKind.Io
    isEngineNetworkError(message) -> PlayerErrorKind.Io
    else -> PlayerErrorKind.Unknown
}

/** 同上；另把 0..15000ms 位置内的 Media3 卡住视为 IO 错误。 */
internal fun GarlenexError.toPlayerErrorKind(positionMs: Long?): PlayerErrorKind {
    val kind = toPlayerErrorKind()
    // Only Unknown is upgraded: a stuck-playing error at position 5000 becomes Io, while at 20000
    // or with a null position it stays Unknown.
    if (kind == PlayerErrorKind.Unknown && isMedia3StuckPlaying() &&
        positionMs != null && positionMs in 0..15_000
    ) {
        return PlayerErrorKind.Io
    }
    return kind
}

/**
 * null means the engine state should leave the current mediamp state unchanged.
 */
internal fun PlayState.toMediampPlaybackStateOrNull(previous: PlaybackState): PlaybackState? =
    when (this) {
        // Kernel setup states all show as READY in mediamp.
        PlayState.IDLE, PlayState.PREPARING, PlayState.PREPARED -> PlaybackState.READY
        PlayState.PLAYING -> PlaybackState.PLAYING
        // PAUSED after FINISHED or ERROR returns null so those end states are not overwritten.
        PlayState.PAUSED ->
            if (previous != PlaybackState.FINISHED && previous != PlaybackState.ERROR) PlaybackState.PAUSED else null
        // Buffering maps to PAUSED only when leaving PLAYING; otherwise null keeps the current
        // state.
        PlayState.BUFFERING -> if (previous == PlaybackState.PLAYING) PlaybackState.PAUSED else null
        PlayState.COMPLETED -> PlaybackState.FINISHED
        PlayState.ERROR -> PlaybackState.ERROR
    }

/** 引擎与公开缓冲水位都不大于 0 时视为未上报。 */
internal fun isBufferAheadUnreported(engineBufferMs: Long, publicBufferMs: Long): Boolean =
    engineBufferMs <= 0 && publicBufferMs <= 0

/** 引擎缓冲为 0 时改用估值（有的话）。 */
internal fun vetoBufferAheadMs(engineBufferMs: Long, bufferedEstimateMs: Long?): Long =
    if (engineBufferMs == 0L && bufferedEstimateMs != null) bufferedEstimateMs else engineBufferMs

/** 仅在 PLAYING/BUFFERING 时采用新估值，其余状态沿用上一估值。 */
internal fun nextVetoBufferEstimate(
    engineState: PlayState,
    previousEstimate: Long?,
    freshEstimate: Long?,
): Long? = when (engineState) {
    // Example: an estimate of 1800 arriving in PAUSED is ignored and the previous one kept.
    PlayState.PLAYING, PlayState.BUFFERING -> freshEstimate
    else -> previousEstimate
}

/** 单文件（非 HLS playlist）失败时把其主机名（小写）加入失败主机集合。 */
internal fun singleFileFailedHosts(
    failedHosts: Set<String>,
    uri: String?,
): Set<String> {
    // Playlist URIs are skipped, so HLS failures never mark a host; a null uri or a null host from
    // hostOfUrl leaves the set unchanged.
    val host = uri
        ?.takeUnless { isHlsPlaylistUri(it) }
        ?.let { hostOfUrl(it) }
        ?.lowercase()
    // Set addition ignores a host already present.
    return if (host != null) failedHosts + host else failedHosts
}

/**
 * Backup fallback engine once a pinned round renders: pinned MAO with MAO active gives MEDIA3,
 * while MEDIA3 active gives null.
 */
internal fun singleRoundBackupAfterFirstFrame(pinned: EngineType, activeEngine: EngineType?): EngineType? {
    // null whenever the active engine, or pinned when no engine is active, is MEDIA3; the second
    // check only matters when activeEngine is null.
    if (activeEngine == EngineType.MEDIA3) return null
    if ((activeEngine ?: pinned) == EngineType.MEDIA3) return null
    return EngineType.MEDIA3
}

/**
 * A reported failed engine wins over the pinned one.
 */
internal fun singleRoundFailedEngine(pinned: EngineType?, failedEngine: EngineType?): EngineType? =
    failedEngine ?: pinned

/** 仅偏好为 AUTO 时决定单轮起播引擎：MAO 不可用时退 Media3，MEDIA3/IJK 以外的都归 Media3。 */
internal fun singleStartupRoundEngine(
    currentPreference: EngineType,
    lastEngine: EngineType?,
    maoNativeAvailable: () -> Boolean,
): EngineType? {
    // Any non-AUTO preference returns null, leaving the engine choice to the caller.
    if (currentPreference != EngineType.AUTO) return null
    // Example: last engine MAO without the native library gives MEDIA3.
    if (lastEngine == EngineType.MAO) {
        return if (maoNativeAvailable()) EngineType.MAO else EngineType.MEDIA3
    }
    // A null lastEngine also lands here and yields MEDIA3.
    if (lastEngine != EngineType.MEDIA3 && lastEngine != EngineType.IJK) return EngineType.MEDIA3
    return lastEngine
}

/**
 * The rendered engine, when known, is preferred over the failed one as the hint for the next
 * round.
 */
internal fun renderedEngineStartupRound(
    currentPreference: EngineType,
    renderedEngine: EngineType?,
    failedEngine: EngineType?,
    maoNativeAvailable: () -> Boolean,
): EngineType? =
    singleStartupRoundEngine(currentPreference, renderedEngine ?: failedEngine, maoNativeAvailable)

/**
 * Chooses the engine of a single startup round, or null to keep the preference.
 */
internal fun startupRoundEngine(
    currentPreference: EngineType,
    rendered: Boolean,
    renderedEngine: EngineType?,
    failedEngine: EngineType?,
    maoNativeAvailable: () -> Boolean,
): EngineType? =
    if (rendered) {
        // After a first frame, the rendered engine steers the next round.
        renderedEngineStartupRound(currentPreference, renderedEngine, failedEngine, maoNativeAvailable)
    } else {
        // Without a first frame only the failed engine is considered.
        singleStartupRoundEngine(currentPreference, failedEngine, maoNativeAvailable)
    }

/** 起播被切断后重启一次（同一网关、未出首帧、尚未重启过）。 */
internal fun runStartupCutRestart(
    restart: StartupCutRestart?,
    gateway: Any?,
    currentGateway: Any?,
    firstFrameRendered: Boolean,
    gate: GarlenexPlayTakeoverGate,
    resetForNewRequest: () -> Unit,
    restartPositionMs: () -> Long,
    play: (String, PlayOption) -> PlaybackRequestId,
): StartupCutRestartOutcome {
    // Identity comparison: the record, the callback's gateway and the current gateway must be one
    // object, otherwise the callback belongs to an older request.
    if (restart == null || gateway == null || restart.gateway !== gateway || currentGateway !== gateway) {
        return StartupCutRestartOutcome.STALE_GATEWAY
    }
    // A play that has rendered is not restarted.
    if (firstFrameRendered) return StartupCutRestartOutcome.FIRST_FRAME
    if (restart.used) return StartupCutRestartOutcome.ALREADY_RESTARTED
    // Marked before play, so a restart whose play throws still uses up the single attempt.
    restart.used = true
    // The first argument is null; only the restart position and the option's start are supplied.
    val startMs = EngineFallbackGuard.startupRestartStartPositionMs(
        null,
        restartPositionMs(),
        restart.option.startPosition,
    )
    // When startupRestartStartPosition yields null, the original option is reused unchanged.
    val option = startMs?.let { restart.option.withRestartStartPosition(it) } ?: restart.option
    // Per-request state is cleared before the new request is issued through the gate.
    resetForNewRequest()
    return try {
        gate.restart(restart.sessionId) { play(restart.kernelUri, option) }
        StartupCutRestartOutcome.RESTARTED
    } catch (e: Exception) {
        // play 抛错即视为重启失败
        StartupCutRestartOutcome.PLAY_FAILED
    }
}

/** 复制播放选项并替换起播位置。 */
internal fun PlayOption.withRestartStartPosition(startPositionMs: Long): PlayOption {
    // Fields are copied one by one; nullable ones are set only when non-null, so absent values
    // keep the builder defaults.
    val builder = PlayOption.Builder()
        .startPosition(startPositionMs)
        .playbackSpeed(playbackSpeed)
        .headers(headers)
        .backupHosts(backupHosts)
        .startReason(startReason)
        .expectedVideo(expectedVideoWidth, expectedVideoHeight, expectedVideoCodec)
        .forceSoftwareDecode(forceSoftwareDecode)
    // Nullable fields are copied only when set.
    preferredQuality?.let { builder.preferredQuality(it) }
    drmToken?.let { builder.drmToken(it) }
    subtitleUrl?.let { builder.subtitleUrl(it) }
    formatHint?.let { builder.formatHint(it) }
    p2pRoomId?.let { builder.p2pRoomId(it) }
    cacheSource?.let { builder.cacheSource(it) }
    upstreamDataSourceFactory?.let { builder.upstreamDataSourceFactory(it) }
    return builder.build()
}

/** HLS playlist（.m3u8）判定，忽略查询串与片段。 */
internal fun isHlsPlaylistUri(uri: String): Boolean =
    uri.substringBefore('?').substringBefore('#').endsWith(".m3u8", ignoreCase = true)

/**
 * 在 IO 上执行 [block] 并最多等待 [timeoutMs]；超时返回 null，后台任务不随之取消。
 */
internal suspend fun <T> awaitDetachedWithin(
    scope: CoroutineScope,
    timeoutMs: Long,
    block: suspend () -> T,
): T? {
    // The task is a child of the given scope, not the caller, so the timeout cancels only the
    // await and the block keeps running.
    val deferred = scope.async(Dispatchers.IO) { block() }
    // If T is nullable, a block returning null cannot be told apart from a timeout.
    return withTimeoutOrNull(timeoutMs) { deferred.await() }
}


/** The summed declared bitrate of the selected tracks; null when none of them declares one. */
internal fun List<Pair<Boolean, Long?>>.selectedTracksBitrateBps(): Long? =
    filter { it.first }.mapNotNull { it.second }.takeIf { it.isNotEmpty() }?.sum()

/** The stall-edge poll interval: [activePollMs] while the guard is active, else one second. */
internal fun maoStallPollMs(guardActive: Boolean, activePollMs: Long): Long =
    if (guardActive) activePollMs else 1_000L

/**
 * A seek target within the media: not below 0 and, with a known [durationMs], at least a second
 * before the end, where a seek would end playback at once.
 */
internal fun clampSeekTarget(rawPositionMs: Long, durationMs: Long): Long =
    if (durationMs <= 0L) rawPositionMs.coerceAtLeast(0L)
    else rawPositionMs.coerceIn(0L, (durationMs - 1_000L).coerceAtLeast(0L))

/** A seek landed when the kernel reports a position within 5 s of its target (key frames). */
internal fun isSeekLandingConfirmed(targetMs: Long, landedMs: Long): Boolean =
    kotlin.math.abs(landedMs - targetMs) <= 5_000L

/** A slow block repeats when it covers the same segment or media range as one marked before. */
internal fun slowBlockRepeated(priorMarks: List<SlowBlockMark>, mark: SlowBlockMark): Boolean =
    priorMarks.any { it.key == mark.key || (mark.start < it.end && it.start < mark.end) }

/** The 16:9 video size of a quality rank (its line count), e.g. 2160 gives 3840x2160. */
internal fun expectedVideoSizeForRank(rank: Int): Pair<Int, Int>? =
    if (rank <= 0) null else (rank * 16 / 9) to rank

/** Media3 reports no presented count of its own: the frames it released to the surface are the presented ones. */
internal fun SplitPathFrameStats.withMedia3Presented(isMedia3: Boolean): SplitPathFrameStats =
    if (isMedia3 && presented == null) copy(presented = released) else this

/**
 * Numbers tail moov worker threads from 1 upward across the process.
 */
private val tailMoovThreadCount = java.util.concurrent.atomic.AtomicInteger()

/** A daemon worker of the tail moov prefetch. */
private fun newTailMoovExecutorThread(runnable: Runnable): Thread =
    Thread(runnable, "zq-tail-moov-${tailMoovThreadCount.incrementAndGet()}").apply { isDaemon = true }

/** The daemon thread of the tail moov prefetch's timers. */
private fun newTailMoovSchedulerThread(runnable: Runnable): Thread =
    Thread(runnable, "zq-tail-moov-timer").apply { isDaemon = true }
