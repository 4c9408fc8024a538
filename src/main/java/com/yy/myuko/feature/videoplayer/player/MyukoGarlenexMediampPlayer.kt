package com.yy.myuko.feature.videoplayer.player

import android.content.Context
import android.os.Handler
import androidx.annotation.OptIn
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DataSource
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
import kotlinx.atomicfu.AtomicLong
import kotlinx.atomicfu.atomic
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import org.tallator.mediamp.AbstractMediampPlayer
import org.tallator.mediamp.features.PlayerFeatures
import org.tallator.mediamp.metadata.MediaProperties
import org.tallator.mediamp.source.MediaData

/**
 * Media player backed by GarlenexPlayer. Every setting is passed as a lambda, so it is read each
 * time it is needed rather than fixed at construction.
 */
@OptIn(UnstableApi::class)
class MyukoGarlenexMediampPlayer(
  context: Context,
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
) : AbstractMediampPlayer<MyukoGarlenexMediampPlayer.GarlenexData>(),
  PlayerAudioTrackAware, PlayerErrorKindAware, PlayerErrorDetailsAware,
  PlayerStaleRequestErrorAware, PlayerLoadFailureAware, PlaybackSourceRewriter,
  PlayerCredentialRefreshAware, PlayerSeamlessQualitySwitchAware,
  SingleStartupRoundAware, SlowBlockRepeatAware, TailPrefetchPhaseAware, SeekConfirmationPlayer,
  SoftwareDecodeFallbackPlayer, StartupSpeedHoldPlayer, SoftwareDecodeSwitchAware,
  SegmentStallAware {

  /**
   * Only the application context is kept, so a player that outlives an Activity does not hold that
   * Activity.
   */
  private val context: Context = context.applicationContext

  /**
   * Starts as UNKNOWN until an error kind is recorded.
   */
  override val lastErrorKind = MutableStateFlow(PlayerErrorKind.UNKNOWN)

  /** Most recent [GarlenexError]; null when there is none. */
  private val mutableLastError: MutableStateFlow<GarlenexError?> = MutableStateFlow(null)

  /**
   * Fields other than landed are fixed at creation. generation ties the seek to the seek request
   * it was made for.
   */
  class EarlyResumeSeek(
    val targetMs: Long,
    val generation: Long,
    val accurate: Boolean,
  ) {
    // The only mutable field. It is volatile so a write on one thread is seen by readers on
    // another without a lock.
    @Volatile
    var landed: Boolean = false
  }

  class HeldErrorOwner(
    val qualityLabel: String,
    val firstFrameRendered: Boolean,
  )

  class PreparedSwitchGateway(
    val url: String,
    val gateway: GarlenexPlaybackGateway,
    val atElapsedMs: Long,
  )

  /**
   * build is deferred until invoked. It returns the data source factory paired with a function
   * that takes a Thread.
   */
  class SoftDecodePrewarmSource(
    val uri: String,
    val build: () -> Pair<DataSource.Factory, (Thread) -> Unit>,
  )

  class SurfaceMount(
    val activePage: Boolean,
    val appForeground: Boolean,
    val resumed: Boolean,
  )

  /**
   * Adds a suspending play action to the base data; mediaData and releaseResource go unchanged to
   * AbstractMediampPlayer.Data.
   */
  class GarlenexData(
    mediaData: MediaData,
    releaseResource: () -> Unit,
    val play: suspend () -> Unit,
  ) : AbstractMediampPlayer.Data(mediaData, releaseResource)

  override val mediaProperties = MutableStateFlow(
    MediaProperties.Unknown,
  )

  /**
   * Position starts at 0 before any media is set.
   */
  override val currentPositionMillis = MutableStateFlow(0L)

  private val buffering = GarlenexBuffering()

  internal val garlenexPlayer: GarlenexPlayer

  internal var playbackGateway: GarlenexPlaybackGateway? = null
  internal var sessionRootGateway: GarlenexPlaybackGateway? = null
  private val sessionFailedHosts: MutableSet<String>
  private var sessionGatewayFactory: DataSource.Factory? = null
  private var sessionPrefetchFactory: DataSource.Factory? = null
  private var sessionCancelUpstream: ((Thread) -> Unit)? = null
  private var sessionTailMoovHook: GarlenexPlaybackGateway.TailMoovHook? = null
  private var sessionLateKeySource: GarlenexPlaybackGateway.LateKeySource? = null

  /** Cache-scope bindings opened for this session. */
  internal val playbackCacheBindings = ConcurrentHashMap.newKeySet<PlaybackCacheBinding>()

  /**
   * Starts false; volatile so a later write is visible to callbacks running on other threads.
   */
  @Volatile
  private var fullyConstructed = false

  @Volatile
  private var kernelGlHook: (() -> Unit)? = null

  private val kernelHasVideo: KernelHasVideo = KernelHasVideo()

  private var directFaceAttached = false

  private var lastRenderedEngine: EngineType? = null

  override val features: PlayerFeatures

  private val videoAspectRatio: GarlenexVideoAspectRatio

  @Volatile
  private var accurateSeekMarked = false
  private var activeStallCapMs: Long? = null
  private var adaptiveTickJob: Job? = null
  internal var attachedVideoViewCount = 0
  private var attemptFirstEngine: EngineType? = null
  private var attemptInitFailedTo: EngineType? = null
  private var audioSelectionWatchStarted = false
  private var bufferAheadZeroLogs = 0
  /**
   * Null when no byterange route is recorded; otherwise it pairs a string with its
   * UnsupportedByterangeKind.
   */
  private var byterangeRouted: Pair<String, UnsupportedByterangeKind>? = null
  private var credentialHoldMark: Long? = null
  private var deadGatewayHeld = false
  private var debugKernelRetryInject: DebugKernelRetryInject? = null
  internal var debugPreFirstFrameErrorJob: Job? = null
  @Volatile
  private var declaredBitrateBps: Long? = null
  @Volatile
  private var directOutEligibleNow: Boolean? = null
  @Volatile
  private var directOutFallbackCount = 0
  @Volatile
  private var directOutRenderPath: String? = null
  @Volatile
  private var earlyResumeSeek: EarlyResumeSeek? = null
  @Volatile
  private var earlyResumeSeekAccurate = false
  @Volatile
  private var earlyResumeSeekAllowed: ((Long) -> Boolean)? = null
  @Volatile
  private var engineActive = false
  @Volatile
  private var engineLoading = false
  internal var enginePinnedByFallback = false
  private var enginePinnedBySource = false
  @Volatile
  private var engineSwitchCount = 0
  internal var fallbackReportJob: Job? = null
  internal var firstFrameStallJob: Job? = null
  private var forceSoftwareDecodeNextPlay = false
  private var heldError: GarlenexError? = null
  private var heldErrorJob: Job? = null
  private var heldErrorOwner: HeldErrorOwner? = null
  @Volatile
  private var hostBackground = false
  private var hostForcedSoftDecodeThisRequest = false
  private var ijkGatewayDirectRetried = false
  @Volatile
  private var kernelPreparedForPlay = false
  internal var lastAppliedAudioIndex: Int? = null
  private var lastBufferAheadUnreported = false
  private var lastBufferEstimateFromMp4 = false
  private var lastBufferEstimateMs: Long? = null
  private var lastBufferTableTag: String? = null
  @Volatile
  private var lastDroppedFrames: Pair<Long, Long>? = null
  @Volatile
  private var lastEngineSwitch: PlaybackEngineSwitch? = null
  @Volatile
  private var lastEstimatedBufferAheadMs: Long? = null
  @Volatile
  private var lastLiveBufferAheadMs: Long? = null
  @Volatile
  private var lastSourceRenewalRenewed = false
  @Volatile
  private var lastSplitPathFrameStats: SplitPathFrameStats? = null
  private var lastStartedSourceUri: String? = null
  private var lastSurfaceVisibleHint: Boolean? = null
  private var maoStallEdgeHeldForEos = false
  @Volatile
  private var pendingEarlySeekAccurate = false
  @Volatile
  private var pendingEarlySeekAllowed: ((Long) -> Boolean)? = null
  @Volatile
  private var pendingHintDurationMs = 0L
  /**
   * Zero until a pending seek time is recorded.
   */
  @Volatile
  private var pendingSeekAtMs = 0L
  @Volatile
  private var pendingStartupResumeHint: Pair<String, Long>? = null
  private var preparedSwitchGateway: PreparedSwitchGateway? = null
  @Volatile
  private var releasingForDirectOut = false
  @Volatile
  private var renderModePromptShownThisPlay = false
  @Volatile
  private var renderModeSwitchesAtStart = 0L
  private var requestNoLowerQuality = false
  private var requestQualityLabel: String? = null
  @Volatile
  private var requestStartPositionMs = 0L
  @Volatile
  internal var reseekHostClosed = false
  @Volatile
  private var sampledBufferAheadMs: Long? = null
  @Volatile
  private var seekClampDurationMs = 0L
  private var singleRoundEnginePin: Pair<EngineType, EngineType>? = null
  private var singleStartupRoundPinRendered = false
  private var singleStartupRoundStallCapMs: Long? = null
  internal var singleStartupRoundUri: String? = null
  private var slowBlockRepeatCheck: SlowBlockRepeatCheck? = null
  private var slowStartHostCheck: SlowStartHostCheck? = null
  private var softDecodeDecisionAtMs = 0L
  internal var softDecodePrewarmSource: SoftDecodePrewarmSource? = null
  private var staleDrainGeneration = 0
  private var startupCutRestart: StartupCutRestart? = null
  @Volatile
  private var startupResumeHintMs = 0L
  private var upstreamSilentGiveUpJob: Job? = null

  private val publishedErrorRequest: PublishedErrorRequest
  private val terminalErrorLatch: TerminalErrorLatch
  private val lastErrorDetails: MutableStateFlow<PlayerErrorDetails?>
  private val playbackSessionTracker: GarlenexPlaybackSessionTracker
  private val loadFailures: MutableSharedFlow<PlayerLoadFailure>
  private val sourceRewriter: AndroidPlaybackSourceRewriter
  @Volatile
  private var pendingSeekTargetMs: Long
  @Volatile
  private var pendingSeekFromMs: Long
  @Volatile
  private var seekGenerationAtPlay: Long
  @Volatile
  private var requestExpectedVideoSize: Pair<Int, Int>?
  private val retiredSwitchGateways: MutableList<GarlenexPlaybackGateway>
  private val softDecodePrewarmSlot: SoftDecodePrewarmSlot<SoftDecodePrewarm>
  @Volatile
  private var seamlessSwitchTargetMs: Long
  internal val fallbackGuard: EngineFallbackGuard
  private val sourceRenewalInFlight: MutableStateFlow<Boolean>
  private val mutableStaleRequestErrors: MutableSharedFlow<StaleRequestError>
  internal val playbackCacheScope: AtomicReference<MediaCacheScope>
  internal val keepSourceUri: AtomicReference<String>
  private val fallbackPinTracker: EngineFallbackPinTracker<EngineType>
  private val engineSwitchesState: MutableStateFlow<Int>
  private val switchCoverShowingState: MutableStateFlow<Boolean>
  internal val firstFrameRenderedState: MutableStateFlow<Boolean>
  private val maoStallEdge: MaoStallEdge
  private val requestRenderedState: MutableStateFlow<Boolean>
  private val firstFramePresentGate: FirstFramePresentGate
  private val pausedByBufferingState: MutableStateFlow<Boolean>
  private val noisyPauser: AudioBecomingNoisyPauser
  private val debugAudioTrack: DebugAudioTrackSelector
  internal val audioTrackController: AudioTrackController
  internal val firstFrameStallWatch: FirstFrameStallWatch
  private val firstFrameNetSlowWatch: FirstFrameNetSlowWatch
  private val fallbackRecordFlow: MutableSharedFlow<EngineFallbackRecord>
  private val decodeLagFlow: MutableSharedFlow<DecodeLagSignal>
  private val speedClampFlow: MutableSharedFlow<SpeedClampSignal>
  internal val fallbackReportTracker: EngineFallbackReportTracker
  private val unmountedFallbacks: UnmountedFallbackBuffer
  private val videoViewAttachedState: MutableStateFlow<Boolean>
  /**
   * Plain HashMap with no internal synchronization, unlike playbackCacheBindings. Keys are of type
   * Any, so equality follows each key's own equals.
   */
  private val surfaceMounts: HashMap<Any, SurfaceMount>
  private val screenTransitionHolds: ScreenTransitionHolds
  private val staleDrainHandler: Handler
  private val p2pLateRoomHandler: Handler
  private val p2pLateRoom: P2pLateRoomAttacher
  /**
   * Atomic counter, so concurrent increments are not lost. A stored generation can be compared to
   * the current one to tell whether a newer seek request came in.
   */
  internal val seekRequestGeneration: AtomicLong
  internal val kernelReleaseGate: KernelReleaseGate
  private val directOutHandover: DirectOutHandoverGuard
  internal val playTakeoverGate: GarlenexPlayTakeoverGate
  internal val networkDiagnostics: ExoPlayerNetworkDiagnostics
  private val downloadSpeed: PlaybackNetworkDownloadSpeed
  private val mediaMetadataFeature: GarlenexMediaMetadata
  private val startupSpeedHold: StartupSpeedHold
  private val playbackSpeed: GarlenexPlaybackSpeed
  @Volatile
  private var tailPrefetchPhase: TailPrefetchPhase
  @Volatile
  private var lastLiveBufferAheadAtMs: Long
  private val mp4LocalRate: Mp4LocalRate
  private val maoBufferEstimateSource: MaoBufferEstimateSource
  private var bufferAheadZeroLoggedAtMs: Long
  @Volatile
  private var lastDecoderDenyPatterns: List<String>
  private val playFrameCounts: FrameCountWindow
  private val legacyFrameCounts: FrameCountWindow
  private val splitPathStatsSource: SplitPathStatsSource
  private val glStallTracker: GlStallTracker
  private val adaptiveProxyStats: SplitPathStatsSource
  private var speedHoldSim: String?
  private val softwareDecodeSwitchRelay: SoftwareDecodeSwitchRelay
  private val segmentStallFlow: MutableSharedFlow<SegmentStall>
  private val kernelSoftwareDecodeSwitchedThisOpen: AtomicBoolean
  internal val accurateSeekReasonLatch: AccurateSeekReasonLatch

  companion object {
    /**
     * Companion fields are shared by every player instance in the process, not per session.
     */
    @Volatile
    private var defaultNetworkFast = false

    @Volatile
    private var defaultNetworkKnown = false

    /**
     * Null until a result is stored; false and true are both real outcomes distinct from null.
     */
    @Volatile
    private var maoNativePrewarmResult: Boolean? = null

    /**
     * simpleName is null only for anonymous or local classes, so the "logger" fallback does not
     * apply to this named class.
     */
    private val Logger: Logger = logger(MyukoGarlenexMediampPlayer::class.simpleName ?: "logger")

    /**
     * No core threads, at most three, and a SynchronousQueue that holds nothing. A task is handed
     * straight to a free or new thread, and a fourth concurrent task is rejected rather than
     * queued. Idle threads end after 30 seconds, so the pool shrinks to zero when unused.
     */
    private val TAIL_MOOV_EXECUTOR = ThreadPoolExecutor(
      0, 3, 30L, TimeUnit.SECONDS, SynchronousQueue(),
    ) { runnable -> newTailMoovExecutorThread(runnable) }

    /**
     * Process-wide flag starting false. An AtomicBoolean lets exactly one caller win a
     * compareAndSet from false to true.
     */
    private val tailMoovMeteredWatch = AtomicBoolean(false)

    private val defaultNetworkFastWatch = AtomicBoolean(false)

    /**
     * A single thread runs the scheduled tasks one at a time, in schedule order.
     */
    private val TAIL_MOOV_SCHEDULER =
      Executors.newSingleThreadScheduledExecutor { runnable -> newTailMoovSchedulerThread(runnable) }

    /**
     * Each reflective lookup runs on first access only. Kotlin's default lazy is synchronized, so
     * concurrent first callers share one result. If a resolver throws, the next access runs it
     * again.
     */
    private val canForceSoftwareDecodeCall by lazy { resolveCanForceSoftwareDecodeCall() }

    private val attachP2pRoomMethod by lazy { resolveAttachP2pRoomMethod() }

    private val attachP2pRoomWorker by lazy { createAttachP2pRoomWorker() }

    private val forceSoftwareDecodeOptionCall by lazy { resolveForceSoftwareDecodeOptionCall() }

    /** Parameter types of the kernel's cached-url read, matched reflectively. */
    private val READ_KERNEL_CACHED_URL_PARAMS: Array<Class<*>> =
      arrayOf(String::class.java, String::class.java, java.lang.Long.TYPE)

    private val readKernelCachedUrlCall by lazy { resolveReadKernelCachedUrlCall() }

    private val markSeekReasonCall by lazy { resolveMarkSeekReasonCall() }

    private val resumeSeekReasonCall by lazy { resolveResumeSeekReasonCall() }

    /**
     * The engine is treated as stopped in IDLE, COMPLETED or ERROR; every other PlayState counts
     * as live.
     */
    private val STOPPED_ENGINE_STATES: Set<PlayState> =
      setOf(PlayState.IDLE, PlayState.COMPLETED, PlayState.ERROR)

    /**
     * Process-wide, starts false, shared across instances like the other companion flags.
     */
    private val hostConfigApplied = atomic(false)

    /**
     * One pin shared by all instances. The clock is passed as a lambda so it is read at each use.
     */
    private val sessionFallbackPin = EngineFallbackSessionPin<EngineType>({ sessionFallbackNowMs() })
  }
}
