package com.yy.myuko.feature.videoplayer.player

import androidx.annotation.OptIn
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DataSource
import com.garlenex.player.PlayOption
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import org.tallator.mediamp.AbstractMediampPlayer
import org.tallator.mediamp.source.MediaData

/**
 * Opt-in is needed because media3 DataSource types are marked UnstableApi.
 */
@OptIn(UnstableApi::class)
class MyukoGarlenexMediampPlayer(
    private val controller: GarlenexPlayerController,
    private val sessionRepository: GarlenexSessionRepository,
    private val decodePriority: DecodePriority? = null,
    private val startReason: PlayStartReason? = null,
    private val variantId: String? = null,
    private val prewarmEnabled: Boolean = false,
    private val tailPrefetchPhaseEnabled: Boolean = false,
    private val singleStartupRoundEnabled: Boolean = false,
    private val videoServerBaseUrl: String? = null,
    videoServerToken: String? = null,
    sessionId: Long = 0L,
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
    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the scope and its siblings;
     * work runs on Default, off the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    override val context: MediampPlayerContext = Context
    private val streamingPreviewGenerationRef = AtomicLong()
    private val seamlessQualitySwitchRequestIdRef = AtomicLong()
    private val softwareDecodeFallbackRetryTokenRef = AtomicLong()

    /**
     * Evaluated on every read, so support follows whatever credential is held at that moment
     * rather than the value at construction.
     */
    override val supportsSeamlessQualitySwitch: Boolean get() = videoServerCredential != null

    /**
     * Null while no session is active.
     */
    private val active = MutableStateFlow<ActiveSession?>(null)
    /**
     * Seeded from the constructor argument, so it is null when no priority was passed.
     */
    private val pendingDecodePriority = MutableStateFlow(decodePriority)
    /**
     * AtomicReference lets the gateway be swapped and read from different threads; null while none
     * is attached.
     */
    private val seekGateway = AtomicReference<GarlenexPlaybackGateway?>(null)
    /**
     * Starts as fully mounted: active page, app in foreground and resumed, until a later update
     * says otherwise.
     */
    private val mount = MutableStateFlow(SurfaceMount(activePage = true, appForeground = true, resumed = true))
    private val stage = MutableStateFlow<PlayerStage>(PlayerStage.Idle)

    // 最新理论可播放进度：软解 startup hold 期间 position 追平它而非停住，避免 overlay 里
    // position/duration 卡死、进度条自减。用 StateFlow 因 onSessionActiveChanged 不接 CoroutineScope。
    private val latestPlayableBufferedMs = MutableStateFlow(0L)

    private var softwareDecodeFallbackRetrySessionId = 0L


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
    class SoftDecodePrewarm(
        val gateway: GarlenexPlaybackGateway,
        val upstream: DataSource.Factory,
        val cancelUpstream: (Thread) -> Unit,
        val factory: SwappableDataSourceFactory,
        val prefetch: SwappableDataSourceFactory,
        val atElapsedMs: Long,
    )

    // 预热源：uri + 按其构造源的 build，返回 (upstream 工厂, cancelUpstream)。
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
     * Carries a suspend play action alongside the media data and release callback handed to the
     * base Data.
     */
    class GarlenexData(
        mediaData: MediaData,
        releaseResource: () -> Unit,
        val play: suspend () -> Unit,
    ) : Data(mediaData, releaseResource)
}
