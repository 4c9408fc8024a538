package com.yy.myuko.feature.videoplayer.player

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock

import androidx.annotation.OptIn
import androidx.annotation.UiThread
import androidx.media3.common.util.UnstableApi

import com.yy.myuko.core.platform.CrashBreadcrumbs
import com.yy.myuko.feature.videoplayer.data.DecodeLagSignal
import com.yy.myuko.feature.videoplayer.data.DownloadSpeed
import com.yy.myuko.feature.videoplayer.data.EngineFallbackRecord
import com.yy.myuko.feature.videoplayer.data.MaoBufferEstimateSource
import com.yy.myuko.feature.videoplayer.data.Mp4LocalRate
import com.yy.myuko.feature.videoplayer.data.PlaybackDecodeLag
import com.yy.myuko.feature.videoplayer.data.PlaybackEngineInfo
import com.yy.myuko.feature.videoplayer.data.PlaybackEngineSwitch
import com.yy.myuko.feature.videoplayer.data.PlaybackFirstFrame
import com.yy.myuko.feature.videoplayer.data.PlaybackNetworkDiagnostics
import com.yy.myuko.feature.videoplayer.data.PlaybackNetworkDownloadSpeed
import com.yy.myuko.feature.videoplayer.data.PlaybackNetworkOperation
import com.yy.myuko.feature.videoplayer.data.PlaybackPauseOrigin
import com.yy.myuko.feature.videoplayer.data.PlaybackScreenTransition
import com.yy.myuko.feature.videoplayer.data.PlaybackSpeedClamp
import com.yy.myuko.feature.videoplayer.data.PlaybackStartupResumeHint
import com.yy.myuko.feature.videoplayer.data.ScreenTransitionHolds
import com.yy.myuko.feature.videoplayer.data.SpeedClampSignal
import com.yy.myuko.feature.videoplayer.data.SplitPathFrameStats
import com.yy.myuko.feature.videoplayer.data.droppedOfTotal
import com.yy.myuko.feature.videoplayer.player.render.KernelRenderPath
import com.yy.myuko.feature.videoplayer.player.render.KernelRenderPaths
import com.yy.myuko.feature.videoplayer.player.render.RenderPath
import com.yy.myuko.feature.videoplayer.player.render.RenderPathFollow
import com.yy.myuko.feature.videoplayer.prefetch.MediaCacheRetention
import com.yy.myuko.feature.videoplayer.prefetch.MediaCacheScope
import com.yy.myuko.feature.videoplayer.prefetch.PrefetchEngineHint
import com.garlenex.player.PlayState
import com.garlenex.player.GarlenexError
import com.garlenex.player.GarlenexPlayer
import com.garlenex.player.GarlenexPlayerListener
import com.garlenex.player.engine.EngineFallbackManager
import com.garlenex.player.engine.EngineType
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

import kotlin.coroutines.CoroutineContext
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds

import kotlinx.atomicfu.atomic
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

import org.tallator.mediamp.AbstractMediampPlayer
import org.tallator.mediamp.PlaybackState
import org.tallator.mediamp.features.Buffering
import org.tallator.mediamp.features.MediaMetadata
import org.tallator.mediamp.features.PlaybackSpeed
import org.tallator.mediamp.features.PlayerFeaturesBuilder
import org.tallator.mediamp.features.VideoAspectRatio
import org.tallator.mediamp.metadata.MediaProperties

@OptIn(UnstableApi::class)
class MyukoGarlenexMediampPlayer @UiThread constructor(
    private val context: Context,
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
    private var activeStallCapMs: Long? = null
    internal var attachedVideoViewCount = 0
    private var attemptFirstEngine: EngineType? = null
    private var attemptInitFailedTo: EngineType? = null
    private var deadGatewayHeld = false
    @Volatile private var declaredBitrateBps: Long? = null
    @Volatile private var directOutEligibleNow: Boolean? = null
    @Volatile private var directOutFallbackCount = 0
    @Volatile private var directOutRenderPath: String? = null
    @Volatile private var engineActive = false
    @Volatile private var engineLoading = false
    internal var enginePinnedByFallback = false
    @Volatile private var engineSwitchCount = 0
    @Volatile private var kernelPreparedForPlay = false
    private var lastBufferEstimateFromMp4 = false
    @Volatile private var lastDroppedFrames: Pair<Long, Long>? = null
    @Volatile private var lastEngineSwitch: PlaybackEngineSwitch? = null
    @Volatile private var lastEstimatedBufferAheadMs: Long? = null
    private var lastRenderedEngine: EngineType? = null
    private var maoStallEdgeHeldForEos = false
    @Volatile private var pendingSeekAtMs = 0L
    internal var playbackGateway: GarlenexPlaybackGateway? = null
    @Volatile private var renderModePromptShownThisPlay = false
    @Volatile private var renderModeSwitchesAtStart = 0L
    @Volatile private var requestStartPositionMs = 0L
    @Volatile private var sampledBufferAheadMs: Long? = null
    private var staleDrainGeneration = 0
    @Volatile private var startupResumeHintMs = 0L

    private val lastErrorKind = MutableStateFlow<PlayerErrorKind?>(null)
    private val publishedErrorRequest = PublishedErrorRequest()
    private val terminalErrorLatch = TerminalErrorLatch()
    private val mutableLastError = MutableStateFlow<GarlenexError?>(null)
    private val lastErrorDetails = MutableStateFlow<PlayerErrorDetails?>(null)
    private val playbackSessionTracker = GarlenexPlaybackSessionTracker()
    private val loadFailures = MutableSharedFlow<PlayerLoadFailure>(extraBufferCapacity = 16)
    private val sourceRewriter = AndroidPlaybackSourceRewriter()
    // -1 marks no pending seek target or origin.
    @Volatile private var pendingSeekTargetMs = -1L
    @Volatile private var pendingSeekFromMs = -1L
    @Volatile private var seekGenerationAtPlay = -1L
    @Volatile private var requestExpectedVideoSize: Pair<Int, Int> = 0 to 0
    private val retiredSwitchGateways = mutableListOf<GarlenexPlaybackGateway>()
    private val softDecodePrewarmSlot = SoftDecodePrewarmSlot<SoftDecodePrewarm>(SoftDecodePrewarm::release) { _, reason ->
        logger.i { "GarlenexPlayer event=soft_decode_prewarm_discard reason=$reason player=${hashCode()}" }
    }
    @Volatile private var seamlessSwitchTargetMs = -1L
    private var sessionCancelUpstream: (Thread) -> Unit = {}
    internal val fallbackGuard = EngineFallbackGuard()
    private val sourceRenewalInFlight = MutableStateFlow(false)
    private val mutableStaleRequestErrors = MutableSharedFlow<StaleRequestError>(extraBufferCapacity = 4)
    internal val playbackCacheScope = AtomicReference<MediaCacheScope?>(null)
    internal val keepSourceUri = AtomicReference<String?>(null)
    // elapsedRealtime is monotonic, so pin durations are not shifted by wall-clock changes.
    private val fallbackPinTracker =
        EngineFallbackPinTracker<EngineType>(sessionFallbackPin) { SystemClock.elapsedRealtime() }
    private val kernelHasVideo = KernelHasVideo()
    // A concurrent set, so hosts can be added and checked from different threads without locking.
    private val sessionFailedHosts: MutableSet<String> = ConcurrentHashMap.newKeySet()
    private val engineSwitchesState = MutableStateFlow(0)
    private val switchCoverShowingState = MutableStateFlow(false)
    internal val firstFrameRenderedState = MutableStateFlow(false)
    private val maoStallEdge = MaoStallEdge { SystemClock.elapsedRealtime() }
    private val requestRenderedState = MutableStateFlow(false)
    private val firstFramePresentGate = FirstFramePresentGate()
    private val pausedByBufferingState = MutableStateFlow(false)
    // The callback pauses through pause(), which goes through the same pause path as a user pause.
    private val noisyPauser = AudioBecomingNoisyPauser(context, PlayerDebugProperties.isEnabled(context)) { _ ->
        pause()
    }
    // These lambdas read garlenexPlayer, which is only assigned further down. They must not be
    // invoked until construction reaches that property.
    private val debugAudioTrack = DebugAudioTrackSelector(
        context,
        PlayerDebugProperties.isEnabled(context),
        { garlenexPlayer.mediaTracks },
        { garlenexPlayer.activeEngine },
        { playbackState.value },
        { id -> garlenexPlayer.selectTrack(id) },
        hashCode().toString(),
    )
    internal val audioTrackController = AudioTrackController(
        { garlenexPlayer.mediaTracks },
        { garlenexPlayer.activeEngine },
        { id -> garlenexPlayer.selectTrack(id) },
        hashCode().toString(),
    )
    internal val firstFrameStallWatch =
        FirstFrameStallWatch({ garlenexPlayer.currentPosition }, { SystemClock.elapsedRealtime() })
    // The snapshot lambda reads networkDiagnostics, which is declared later. The watch must not
    // sample before that initializer has run.
    private val firstFrameNetSlowWatch = FirstFrameNetSlowWatch(
        { SystemClock.elapsedRealtime() },
        snapshot = { networkDiagnostics.snapshot.value },
        rendered = { firstFrameRenderedState.value },
    )
    // With no collectors, emissions on these shared flows are dropped. When a collector lags,
    // tryEmit returns false once the 16 slots are full.
    private val fallbackRecordFlow = MutableSharedFlow<EngineFallbackRecord>(extraBufferCapacity = 16)
    // DROP_OLDEST makes tryEmit always succeed and keeps only the 4 newest signals for slow
    // collectors.
    private val decodeLagFlow =
        MutableSharedFlow<DecodeLagSignal>(extraBufferCapacity = 4, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    private val speedClampFlow =
        MutableSharedFlow<SpeedClampSignal>(extraBufferCapacity = 4, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    private val fallbackReportTracker = EngineFallbackReportTracker({ SystemClock.elapsedRealtime() }) { record ->
        fallbackRecordFlow.tryEmit(record)
    }
    private val unmountedFallbacks = UnmountedFallbackBuffer({ SystemClock.elapsedRealtime() })
    private val videoViewAttachedState = MutableStateFlow(false)
    private val surfaceMounts = HashMap<Any, SurfaceMount>()
    private val screenTransitionHolds = ScreenTransitionHolds()
    private val staleDrainHandler = Handler(Looper.getMainLooper())
    private val p2pLateRoomHandler = Handler(Looper.getMainLooper())
    // Receives this while construction is still in progress. The lambdas resolve the scope,
    // gateway and engine only when they are called.
    private val p2pLateRoom = P2pLateRoomAttacher(
        this,
        { playbackCacheScope.get() },
        { playbackGateway },
        { garlenexPlayer.activeEngine },
        { host -> host in sessionFailedHosts },
        { delayMs, block -> p2pLateRoomHandler.postDelayed({ block() }, delayMs) },
    )
    private val seekRequestGeneration = atomic(0L)
    private val kernelReleaseGate = KernelReleaseGate()
    // Lazy so that the provider installed in the first init block exists before of() is called.
    private val kernelRenderPath by lazy { KernelRenderPaths.of(garlenexPlayer) }
    private val kernelWithdrawListener = object : KernelRenderPath.Listener {
        override fun onRenderPathChanged(path: RenderPath, reason: String?) {
            // The render-path label is updated on the main thread. The GL hook and the withdrawal
            // report run on the calling thread, and only for the GL path.
            backgroundScope.launch(Dispatchers.Main) {
                updateRenderPathOnly(path.name.lowercase(), reason ?: "kernel")
            }
            if (path != RenderPath.GL) return
            runCatching { kernelGlHook?.invoke() }
            postKernelWithdrew(reason)
        }

        override fun onRenderPathSwitchFailed(reason: String) {
            postKernelWithdrew(reason)
        }
    }
    private val directFallbackOnce by lazy { DirectFallbackOnce(this) }
    private val directOutHandover = DirectOutHandoverGuard()

    // Kotlin runs property initializers and init blocks in declaration order, so this block runs
    // before garlenexPlayer is built. The render-path provider is therefore installed before the
    // lazy kernelRenderPath first calls KernelRenderPaths.of.
    init {
        KernelRenderPaths.setProvider { garlenex -> KernelRenderPath(garlenex) }
        AudioDiagProbe.prime(context)
        MaoCachePrewarm.startAsync(context.cacheDir)
        ensureHostConfig()
        debugInjectCallbackLimit()
    }

    // The kernel is configured once here, before any listener is attached.
    // KernelConstructionGuard.created pairs with constructed() in the last init block.
    private val garlenexPlayer = GarlenexPlayer(context).also { player ->
        KernelConstructionGuard.created(player)
        // The kernel does not manage audio focus itself.
        player.setAudioFocusEnabled(false)
        player.settingsManager.setEnginePreference(preferredEngineType())
        player.settingsManager.setCodecMode(0)
        // The veto lambda yields false only for MAO while forceMedia3ForUhd() holds. The setting
        // is re-read on every fallback decision.
        player.setFallbackVeto { type -> !(type == EngineType.MAO && forceMedia3ForUhd()) }
        // The provider reads playbackGateway on each call, so it yields null while no gateway is
        // open.
        val transportBound =
            TransportBytesProviderWiring.install(player, EngineFallbackManager::class.java) {
                playbackGateway?.transportBytes()
            }
        logger.i { "GarlenexPlayer event=transport_bytes_provider result=$transportBound" }
        if (!KernelDirectThumbOff.apply(player)) {
            logger.w { "GarlenexPlayer event=direct_thumb_off_miss" }
        }
    }
    override val mediaProperties = MutableStateFlow<MediaProperties?>(null)
    override val currentPositionMillis = MutableStateFlow(0L)
    private val buffering = GarlenexBuffering()
    private val playTakeoverGate = GarlenexPlayTakeoverGate(playbackSessionTracker::isActive)
    private val networkDiagnostics = ExoPlayerNetworkDiagnostics { SystemClock.elapsedRealtime() }
    private val downloadSpeed = PlaybackNetworkDownloadSpeed(networkDiagnostics.snapshot, backgroundScope)
    private val mediaMetadataFeature = GarlenexMediaMetadata()

    /** 起播首帧稳定期强制 1.0x(用户设的倍速不动)。 */
    private val startupSpeedHold = StartupSpeedHold { SystemClock.elapsedRealtime() }
    private val playbackSpeed = GarlenexPlaybackSpeed(garlenexPlayer) { startupSpeedHold }
    private val videoAspectRatio = GarlenexVideoAspectRatio()

    // Built once. The getters below read live state on every access.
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
                    // Returns 0 once a frame has rendered, so the hint only describes the position
                    // before the first frame.
                    if (firstFrameRenderedState.value) return 0L
                    return EngineFallbackGuard.requestedStartPositionMs(startupResumeHintMs, requestStartPositionMs)
                }

            override fun hint(sourceUri: String, positionMs: Long) {
                applyStartupResumeHint(sourceUri, positionMs)
            }

            override fun hintAndSeekAtPrepared(
                sourceUri: String,
                positionMs: Long,
                allowedAtDuration: (Long) -> Boolean,
                seekIfPrepared: Boolean,
                guardPositionMs: Long,
            ) {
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
            override val activeEngine: String?
                get() = garlenexPlayer.activeEngine.takeIf { it != EngineType.AUTO }?.name?.lowercase()

            // Each setting read is wrapped so that a throwing provider yields null instead of
            // failing the whole diagnostic string.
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

            override val directOutFallbacks: Int?
                get() = directOutFallbackCount.takeIf { directOutRenderPath != null }

            override val displayHdrTypes
                get() = displayHdrTypesOf(context)

            override val droppedFrames: Pair<Long, Long>?
                get() {
                    // Falls back to the last good pair when stats are missing or give no pair, so
                    // the value can be stale.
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

            override val framesPresentedReleased
                get() = playFrameCounts.currentOrLast()

            override val glStall
                get() = glStallTracker.stallValue

            override val glTex
                get() = run {
                    // Reading glTex samples the texture failure first, so this getter has a side
                    // effect.
                    sampleGlTexFail()
                    glStallTracker.texValue
                }

            override val glWait
                get() = glStallTracker.waitValue

            override val lastSegmentFailed: Boolean
                get() = playbackGateway?.lastSegmentFailed == true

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
                    // A render-mode switch is reported only if the switch counter moved past the
                    // baseline taken at the start of this play.
                    val value = RenderModeStore.state.value ?: return null
                    val lastSwitch = value.lastSwitch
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

            override val isEngineStopped: Boolean
                get() = garlenexPlayer.state in STOPPED_ENGINE_STATES
        })
        build()
    }

    private val garlenexListener = object : GarlenexPlayerListener {
        override fun onDecodeLagging(windowDropped: Int, rate: Float) {
            publishDecodeLagging(windowDropped, rate)
        }

        // Position and rendered state are captured before the reset below clears them. When from
        // == to, the reset is skipped, but reporting, the fallback guard and the stale drain still
        // run.
        override fun onEngineSwitched(from: EngineType, to: EngineType, reason: String) {
            val rendered = firstFrameRenderedState.value
            val positionMs = fallbackPositionMs(rendered)
            val swapped = from != to
            CrashBreadcrumbs.add("engine", "$from->$to $reason")
            if (swapped) {
                // Only an INIT_FAILURE from the attempt's first engine records where the kernel
                // moved to. Later switches within the same attempt leave it unchanged.
                if (from == attemptFirstEngine && reason == "INIT_FAILURE") {
                    attemptInitFailedTo = to
                }
                // The switch cover appears only when a frame was already visible in a foreground
                // mount. It is shown as false when the network is definitely offline.
                if (rendered && attachedVideoViewCount > 0 && hasActiveForegroundMount()) {
                    val offline = runCatching { networkDefinitelyOffline() }.getOrDefault(false)
                    // UNDISPATCHED on Main.immediate sets the cover in the same call when already
                    // on the main thread, otherwise at the next main dispatch.
                    backgroundScope.launch(Dispatchers.Main.immediate, CoroutineStart.UNDISPATCHED) {
                        switchCoverShowingState.value = !offline
                    }
                }
                val followed = RenderPathFollow.onEngineSwitched(directOutRenderPath, to == EngineType.MAO)
                if (followed != null) {
                    updateRenderPathOnly(followed, "engine_switch")
                }
                if (to != EngineType.MAO) {
                    runCatching { kernelGlHook?.invoke() }
                }
                lastEngineSwitch = PlaybackEngineSwitch(from.name.lowercase(), to.name.lowercase(), reason)
                engineSwitchCount = engineSwitchCount + 1
                engineSwitchesState.value = engineSwitchCount
                // Clears the first-frame state so the new engine has to render its own frame
                // before playback counts as started.
                firstFrameRenderedState.value = false
                firstFramePresentGate.reset()
                kernelHasVideo.clear()
                startupSpeedHold.onEngineSwitched()
                firstFrameStallWatch.onEngineSwitched()
                firstFrameStallWatch.onState(
                    playbackState.value == PlaybackState.PLAYING,
                    canEngineFallBack(),
                    firstFrameStallTimeoutMs(),
                    allMountsBackground(),
                    activeStallCapMs == null,
                )
                syncFirstFrameStallTimer()
            }
            // Both flags are computed now, at switch time. The drain handler re-checks offline
            // later, so a network that came back in between skips the offline wait.
            val zeroMediaFallback = swapped && zeroMediaFirstFrameFallback(from, reason, rendered)
            val offlineWait = swapped && systemOffline()
            val visibleToUser = attachedVideoViewCount > 0 && hasActiveForegroundMount()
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
            val heldError = fallbackGuard.onEngineSwitched(positionMs, swapped)
            cancelErrorHold()
            // Each switch bumps the generation. A drain posted by an earlier switch sees a
            // different value and does nothing.
            staleDrainGeneration = staleDrainGeneration + 1
            val generation = staleDrainGeneration
            // 主线程排空切换前残留事件;期间又切换过则作废
            staleDrainHandler.post {
                if (generation == staleDrainGeneration) {
                    fallbackGuard.onStaleEventsDrained()
                    // The offline wait takes precedence: when it publishes, the zero-media
                    // fallback stall is not reported for that switch.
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
            glStallTracker.onGlStall(engine?.name?.lowercase() ?: "-", stalledMs)
            logger.i {
                "GarlenexPlayer event=gl_stall engine=$engine stalledMs=$stalledMs " +
                    "rp=${directOutRenderPath ?: "-"} player=${this@MyukoGarlenexMediampPlayer.hashCode()}"
            }
            backgroundScope.launch(Dispatchers.Main) {
                sampleGlTexFail()
            }
        }

        override fun onHasVideoChanged(hasVideo: Boolean) {
            // Reports that arrive while stale events are draining may be rejected. Only an
            // accepted report can start audio-only playback.
            val ownerAccepted = kernelHasVideo.onReported(hasVideo, fallbackGuard.isDrainingStaleEvents())
            logger.i {
                "GarlenexPlayer event=has_video value=$hasVideo accepted=$ownerAccepted " +
                    "engine=${garlenexPlayer.activeEngine} player=${this@MyukoGarlenexMediampPlayer.hashCode()}"
            }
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
                // Passes -1 as the elapsed time because no video frame was timed. Audio-only
                // playback then clears the first-frame waits as a rendered frame would.
                onFirstFrameRendered(-1L)
            }
        }

        override fun onKernelSoftwareDecodeSwitched(event: com.garlenex.player.SoftwareDecodeSwitch) {
            logger.i {
                "GarlenexPlayer event=kernel_soft_decode reason=${event.reason} from=${event.fromEngine} " +
                    "to=${event.toEngine} pos=${event.positionMs} detail=${event.detail ?: "-"} " +
                    "player=${this@MyukoGarlenexMediampPlayer.hashCode()}"
            }
            this@MyukoGarlenexMediampPlayer.onKernelSoftwareDecodeSwitched(event.reason.name)
        }

        // This listener path and the progressFlow collector apply the same seek clearing, speed
        // hold and duration update. A change to one needs the same change in the other.
        override fun onProgress(positionMs: Long, durationMs: Long) {
            clearPendingSeekIfLanded(positionMs)
            currentPositionMillis.value = reportedPositionMs(positionMs)
            val heldMs = startupSpeedHold.onProgress(positionMs, speedHoldFirstFrame(), speedHoldNoVideo())
            if (heldMs != null) {
                val userSpeed = playbackSpeed.value
                val heldSpeed = StartupSpeedHold.heldSpeed(userSpeed)
                // Restores the user's speed only when the held speed differs from it. The log is
                // written whenever a hold ends.
                if (userSpeed != heldSpeed) garlenexPlayer.setSpeed(userSpeed)
                logger.i {
                    "GarlenexPlayer event=startup_speed_hold from=$heldSpeed to=$userSpeed heldMs=$heldMs engine=${garlenexPlayer.activeEngine}"
                }
            }
            if (durationMs > 0L) {
                val properties = mediaProperties.value
                // Skips the update when the duration is unchanged, so mediaProperties is rewritten
                // only on a new duration.
                if (properties != null && properties.durationMillis == durationMs) return
                updateMediaProperties(durationMs)
            }
        }

        override fun onSpeedClamped(requested: Float, clamped: Float, reason: String) {
            publishSpeedClamped(requested, clamped, reason)
        }

        // The checks run in a fixed order: dead gateway, crypto pin, credential hold, then
        // fallback classification. Each early return stops every later step.
        override fun onError(error: GarlenexError) {
            if (deadGatewayHeld) {
                logger.i {
                    "GarlenexPlayer event=gateway_dead_error_ignored code=${error.code} " +
                        "player=${this@MyukoGarlenexMediampPlayer.hashCode()}"
                }
                return
            }
            // The report tracker records every error that passes the dead-gateway check, including
            // ones later swallowed or held.
            fallbackReportTracker.onEngineError(error.code, error.message)
            if (isMaoCryptoUnsupported(error.message)) {
                pinSourceAfterMaoCryptoUnsupported()
            }
            if (holdCredentialRejection(error)) return
            // A message containing "Engine fallback failed" is not counted as playbackFailed.
            // Publishing it therefore always closes the gateway.
            val playbackFailed = error is GarlenexError.PlaybackFailed &&
                !error.message.toString().contains("Engine fallback failed")
            val offline = systemOffline()
            val offlineSkips = playbackFailed && offlineSkipsEngineFallback(offline, error)
            // Source failure, missing media library and lost tail never allow an engine fallback,
            // whatever canEngineFallBack() says.
            val canFallBack = canEngineFallBack() && !offlineSkips &&
                !isEngineSourceFailing(error.message) &&
                !isEngineMediaLibMissing(error.message) &&
                !isEngineTailLost(error.message)
            val keepsEngine = onlineNetworkErrorKeepsEngine(playbackFailed, offline, canFallBack, error)
            val willFallBack = canFallBack && !keepsEngine
            // The action is decided once. Each special branch below returns only when that action
            // is Publish, so held and swallowed errors reach the when.
            val action = fallbackGuard.onErrorCallback(playbackFailed, willFallBack)
            if (offlineSkips && action == EngineFallbackGuard.ErrorAction.Publish) {
                publishOfflineWait("engine_error code=${error.code} message=${error.message}")
                return
            }
            if (action == EngineFallbackGuard.ErrorAction.Publish && !offlineSkips &&
                retryIjkDirectAfterGatewayClientError(error)
            ) {
                return
            }
            if (keepsEngine && action == EngineFallbackGuard.ErrorAction.Publish) {
                publishNetworkErrorKeepEngine(error)
                return
            }
            // Swallowed stale errors are not counted toward the fallback pin.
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
                    // The gateway stays open only when this is a playback failure that will fall
                    // back to another engine.
                    if (!playbackFailed || !willFallBack) {
                        closePlaybackGateway()
                    }
                    publishError(error)
                }
            }
        }

        override fun onFirstFrameRendered(elapsedMs: Long) {
            // Read before being set to true. The MAO cache cap below therefore runs only on the
            // first frame after a reset, not on repeats.
            val wasRendered = firstFrameRenderedState.value
            logger.i {
                "GarlenexPlayer event=first_frame player=${this@MyukoGarlenexMediampPlayer.hashCode()} " +
                    "rp=${directOutRenderPath ?: "-"} direct_face=$directFaceAttached " +
                    "${FirstFrameLogLabel.of(wasRendered, elapsedMs)} engine=${garlenexPlayer.activeEngine} " +
                    "paused=${playbackState.value == PlaybackState.PAUSED}"
            }
            firstFrameRenderedState.value = true
            requestRenderedState.value = true
            if (speedHoldFirstFrame()) {
                startupSpeedHold.onFirstFrame(garlenexPlayer.currentPosition)
            }
            firstFramePresentGate.onVideoFirstFrame()
            scheduleFirstFramePresentCheck()
            if (firstFramePresentGate.landingHeld) {
                scheduleSeekLandingHoldTimeout(firstFramePresentGate.epoch)
            }
            playFrameCounts.onFirstFrame()
            legacyFrameCounts.onFirstFrame()
            lastRenderedEngine = garlenexPlayer.activeEngine
            if (!wasRendered && garlenexPlayer.activeEngine == EngineType.MAO) {
                MaoCacheCap.enforceAsync()
            }
            releaseSingleStartupRoundAfterFirstFrame()
            firstFrameStallWatch.onFirstFrame()
            syncFirstFrameStallTimer()
            cancelDebugPreFirstFrameError()
            debugAudioTrack.onFirstFrame()
            audioTrackController.onFirstFrame(AudioTrackController.episodeKey(playbackCacheScope.get()))
            // Reaching a first frame ends any seamless switch target, so -1 marks none pending.
            seamlessSwitchTargetMs = -1L
            onEngineReadyAfterSwitch(true)
            refreshAudioTracks()
            fallbackReportTracker.onFirstFrame()
            syncFallbackReportTimer()
            val foreground = hasActiveForegroundMount()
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

        // A dead gateway, a re-paused terminal request and a latched terminal error all return
        // before any state below is updated.
        override fun onStateChanged(state: PlayState) {
            if (deadGatewayHeld) {
                logger.i {
                    "GarlenexPlayer event=gateway_dead_state_ignored state=$state " +
                        "player=${this@MyukoGarlenexMediampPlayer.hashCode()}"
                }
                return
            }
            if (publishedErrorRequest.holdsKernelState(state, garlenexPlayer.activeRequestId?.value)) {
                logger.w {
                    "GarlenexPlayer kernel $state after terminal error, pausing again engine=${garlenexPlayer.activeEngine}"
                }
                // The kernel left pause after a published terminal error for the same request, so
                // it is paused again and the state is not forwarded.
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
            // A PREPARING or PREPARED seen again during startup starts the 1.0x hold. The user's
            // speed is kept in playbackSpeed.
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
            startupSpeedHold.onPlayingChanged(state == PlayState.PLAYING && !fallbackGuard.isDrainingStaleEvents())
            // The first engine is taken once per attempt. While the kernel still reports AUTO it
            // stays null, so a later PREPARING or PREPARED fills it in.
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
                attemptFirstEngine?.takeIf { it != EngineType.MAO }?.let {
                    onNonDirectEngine("engine_select")
                }
            }
            if (state == PlayState.PREPARED && garlenexPlayer.activeEngine == EngineType.MAO) {
                MaoCacheCap.enforceAsync()
            }
            engineLoading = engineActive || state == PlayState.PREPARING
            logger.d {
                "GarlenexState event=state_changed player=${this@MyukoGarlenexMediampPlayer.hashCode()} " +
                    "garlenexState=$state mediampState=${playbackState.value} engine=${garlenexPlayer.activeEngine}"
            }
            fallbackReportTracker.onState(state.name)
            if (shouldStartAudioOnly(kernelReportsNoVideo(), state == PlayState.PLAYING, firstFrameRenderedState.value)) {
                logger.i {
                    "GarlenexPlayer event=audio_only_start by=playing engine=${garlenexPlayer.activeEngine} " +
                        "player=${this@MyukoGarlenexMediampPlayer.hashCode()}"
                }
                firstFramePresentGate.onAudioOnlyStart()
                onFirstFrameRendered(-1L)
            }
            // A swallowed or held ERROR returns before buffering, mediamp state and the stall
            // watch see it.
            if (state == PlayState.ERROR) {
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
            // A COMPLETED that arrives while the MAO stall edge is open and away from the media
            // end latches maoStallEdgeHeldForEos. Buffering is cleared, and the polling loop then
            // stops ticking the stall edge.
            if (state == PlayState.COMPLETED && maoStallEdge.open && !isNearMediaEnd()) {
                maoStallEdgeHeldForEos = true
                buffering.isBuffering.value = false
            } else if (state == PlayState.BUFFERING && !maoStallEdgeHeldForEos &&
                maoStallEdge.handOverToKernelBuffering()
            ) {
                logger.i {
                    "GarlenexPlayer event=mao_stall_edge handover=kernel_buffering pos_ms=${currentPositionMillis.value}"
                }
                networkDiagnostics.bufferingChanged(true, bufferAheadMsNow(), null, fromStallEdge = true)
                buffering.isBuffering.value = true
            } else {
                closeMaoStallEdge()
                updateBufferingState(state)
            }
            if (state == PlayState.PREPARED) {
                updateMediaProperties(garlenexPlayer.duration)
                // effectiveSpeed yields 1.0 while the startup hold is active, so PREPARED never
                // starts at the user's speed during the hold.
                garlenexPlayer.setSpeed(startupSpeedHold.effectiveSpeed(playbackSpeed.value))
                kernelPreparedForPlay = true
                maybeEarlyResumeSeek("prepared")
                maybeInjectDebugKernelRetry()
            }
            if (state != PlayState.ERROR) {
                fallbackGuard.onNonErrorState(state == PlayState.PLAYING)
                if (state == PlayState.PLAYING && !fallbackGuard.isDrainingStaleEvents()) {
                    fallbackPinTracker.onPlaying()
                    PrefetchEngineHint.noteActiveEngine(garlenexPlayer.activeEngine == EngineType.MEDIA3)
                    playbackCacheScope.get()?.let { scope -> MediaCacheRetention.noteWatching(scope) }
                }
                if (!fallbackGuard.isHolding()) {
                    cancelErrorHold()
                }
                if (state == PlayState.PREPARED || state == PlayState.PLAYING) {
                    onEngineReadyAfterSwitch(false)
                }
            }
            // Computed from the previous mediamp state, so it must run before playbackState is
            // overwritten below.
            pausedByBufferingState.value =
                pausedByBufferingAfter(state, playbackState.value, pausedByBufferingState.value)
            val mediampState = toMediampPlaybackStateOrNull(state, playbackState.value)
            if (mediampState != null) {
                // The seek TTL is recomputed with both the old and new paused status before the
                // new state is published.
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
    private var tailPrefetchPhase = TailPrefetchPhase.Preload
    private var lastLiveBufferAheadAtMs = -4611686018427387904L
    private val mp4LocalRate = Mp4LocalRate()
    private val maoBufferEstimateSource = MaoBufferEstimateSource()
    private var bufferAheadZeroLoggedAtMs = -4611686018427387904L

    init {
        garlenexPlayer.addListener(garlenexListener)
        ensureDefaultNetworkFastWatch(context)
        RenderModeStore.installStore(RenderModePrefsStore(context))
        // UNDISPATCHED starts the collection on the current thread before init returns, so
        // requests issued right after construction are observed.
        backgroundScope.launch(start = CoroutineStart.UNDISPATCHED) {
            garlenexPlayer.requestEvents.collect { id -> typedEngineFailoverRequested(id) }
        }
        backgroundScope.launch(Dispatchers.Main) {
            while (isActive) {
                // The guard is active only for MAO playing in the foreground with a rendered frame
                // and normal network operation. The poll interval depends on it.
                val guardActive = MaoStallEdgeSwitch.enabled &&
                    garlenexPlayer.activeEngine == EngineType.MAO &&
                    garlenexPlayer.stateFlow.value == PlayState.PLAYING &&
                    firstFrameRenderedState.value &&
                    hasActiveForegroundMount() &&
                    networkDiagnostics.snapshot.value.recentOperation == PlaybackNetworkOperation.Normal
                if (!maoStallEdgeHeldForEos) {
                    // Released frames are read through the release gate and only while the guard
                    // is active. Otherwise the tick receives null.
                    val released = if (guardActive) kernelReleaseGate.read { garlenexPlayer.framesReleasedToSurface() } else null
                    when (maoStallEdge.onTick(SystemClock.elapsedRealtime(), guardActive, released)) {
                        MaoStallEdge.Edge.Start -> publishMaoStallEdge(true)
                        MaoStallEdge.Edge.End -> publishMaoStallEdge(false)
                        null -> {}
                    }
                }
                delay(maoStallPollMs(guardActive, 200L).milliseconds)
            }
        }
        backgroundScope.launch(Dispatchers.Main) {
            while (isActive) {
                // An unknown duration (0) leaves the percentage unchanged. For example, 30,000 ms
                // buffered of 120,000 ms gives 25, clamped to 0..100.
                val total = mediaProperties.value?.durationMillis ?: 0L
                if (total > 0) {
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
                // While the kernel is IDLE or in ERROR, the buffer-ahead and bitrate are published
                // as null and gateway stats are not read.
                val diag = state != PlayState.IDLE && state != PlayState.ERROR
                val bufferAheadMs = bufferAheadMsNow().takeIf { diag }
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
                sampledBufferAheadMs = bufferAheadMs
                networkDiagnostics.updatePlayerState(bufferAheadMs, bitrate, estimateFromMp4, lastBufferEstimateFromMp4)
                // The gateway is only consulted while diag holds. Without it, rate is null and
                // narrowband is false.
                val g = if (diag) playbackGateway else null
                networkDiagnostics.updateGatewayState(
                    g?.rangeActualMediaBps(),
                    g != null && g.rangeNarrowband(),
                )
                delay(1.seconds)
            }
        }
        backgroundScope.launch {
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

    private var lastDecoderDenyPatterns: List<String> = emptyList()
    private val playFrameCounts = FrameCountWindow { garlenexPlayer.framesReleasedToSurface() }
    private val legacyFrameCounts = FrameCountWindow { garlenexPlayer.framesPresented() }
    private val splitPathStatsSource = { garlenexPlayer.splitPathFrameStats() }
    private val glStallTracker = GlStallTracker()
    private val renderModePromptDetector by lazy { RenderModePromptDetector(context) }
    private val renderModePromptLoop by lazy { RenderModePromptLoop(backgroundScope, renderModePromptDetector) }

    init {
        // syncNoisyPauser runs on every playback state change, in addition to the direct call in
        // onStateChanged.
        backgroundScope.launch {
            playbackState.collect { syncNoisyPauser() }
        }
    }

    private val adaptiveProxyStats = { playbackGateway?.adaptiveStats() }
    private val adaptiveController by lazy { AdaptiveController(backgroundScope, adaptiveProxyStats) }
    // Lazy, so the direct-out health store and the SoC list are only loaded when first read.
    internal val directOutHealth by lazy { DirectOutHealth(context) }
    private val directOutSocList by lazy { DirectOutSocList.load() }
    private val directOutSocLabel by lazy { directOutSocList.labelFor(Build.HARDWARE) }
    private val seekAtStartReseekHandler by lazy { Handler(Looper.getMainLooper()) }
    private var speedHoldSim = ""
    private val softwareDecodeSwitchRelay = SoftwareDecodeSwitchRelay()
    private val segmentStallFlow =
        MutableSharedFlow<SegmentStallSignal>(extraBufferCapacity = 4, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    private val kernelSoftwareDecodeSwitchedThisOpen = AtomicBoolean(false)
    private val accurateSeekReasonLatch = AccurateSeekReasonLatch()
    private val playbackCacheBindings: MutableSet<String> = ConcurrentHashMap.newKeySet()

    // This is the last initializer in the class, so fullyConstructed becomes true only after every
    // property above has been set.
    init {
        KernelConstructionGuard.constructed()
        fullyConstructed = true
    }
}
