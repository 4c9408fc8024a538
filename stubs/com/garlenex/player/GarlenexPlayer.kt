// Stand-in for the Garlenex player engine (the native/media3 playback kernel), which no registry
// serves: it plays nothing; it holds what callers set and releases. A play opens a new request that
// stays PREPARING: no engine runs, so no frame, progress, track or error ever comes back.
package com.garlenex.player

import android.content.Context
import com.garlenex.player.config.SettingsManager
import com.garlenex.player.di.SdkContainer
import com.garlenex.player.engine.EngineType
import com.garlenex.player.engine.mao.MaoEngine
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

class GarlenexPlayer(val context: Context) {
    /** The SDK's services of this player (network monitor, tracer, fallback ...). */
    internal val container = SdkContainer(context)

    @Volatile
    var isReleased: Boolean = false
        private set

    val settingsManager: SettingsManager get() = container.settingsManager

    private val listeners = CopyOnWriteArrayList<GarlenexPlayerListener>()
    private val analyticsListeners = CopyOnWriteArrayList<GarlenexAnalyticsListener>()

    private val _stateFlow = MutableStateFlow(PlayState.IDLE)
    val stateFlow: StateFlow<PlayState> = _stateFlow.asStateFlow()
    val state: PlayState get() = _stateFlow.value

    private val _progressFlow = MutableSharedFlow<Long>(extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    val progressFlow: Flow<Long> = _progressFlow.asSharedFlow()

    private val _requestEvents = MutableSharedFlow<RequestScopedPlayEvent>(extraBufferCapacity = 16)
    val requestEvents: SharedFlow<RequestScopedPlayEvent> = _requestEvents.asSharedFlow()

    val isStreamHdrFlow: StateFlow<Boolean> = MutableStateFlow(false)

    /** The decoded video size (width to height); 0 to 0 while no engine decodes. */
    val videoSizeFlow: StateFlow<Pair<Int, Int>> = MutableStateFlow(0 to 0)

    /** The pixel aspect ratio (width over height) of the decoded video; square (1) while no engine decodes. */
    val pixelWidthHeightRatioFlow: StateFlow<Float> = MutableStateFlow(1f)

    /** The decoder in use, as "<engine>-HW" or "<engine>-SW"; empty while no engine decodes. */
    val decoderArchitectureLabel: String get() = ""

    /** The engine of the current request; AUTO while none runs. */
    @Volatile
    var activeEngine: EngineType = EngineType.AUTO
        private set

    @Volatile
    var activeRequestId: PlaybackRequestId? = null
        private set

    val currentPlaybackRequestId: PlaybackRequestId get() = activeRequestId ?: PlaybackRequestId.NONE

    @Volatile
    var currentUri: String? = null
        private set

    val currentPosition: Long get() = positionMs
    val duration: Long get() = 0L
    val bufferedPositionMs: Long get() = positionMs
    val bufferDurationMs: Long get() = 0L
    val mediaTracks: List<MaoEngine.TrackInfo> get() = emptyList()

    @Volatile private var positionMs: Long = 0L
    @Volatile var speed: Float = 1.0f
        private set
    @Volatile var audioFocusEnabled: Boolean = true
        private set
    @Volatile var surfaceVisible: Boolean? = null
        private set
    @Volatile var renderPathRules: String? = null
        private set
    @Volatile var remoteDirectOutKill: Boolean = false
        private set
    /** The cloud VOD session (a com.garlenex.player.cloudvod.CloudVodSession) the next play reads through. */
    @Volatile var cloudVodSession: Any? = null
        private set
    @Volatile private var fallbackVeto: ((EngineType) -> Boolean)? = null

    fun addListener(listener: GarlenexPlayerListener) { listeners.addIfAbsent(listener) }
    fun removeListener(listener: GarlenexPlayerListener) { listeners.remove(listener) }
    fun addAnalyticsListener(listener: GarlenexAnalyticsListener) { analyticsListeners.addIfAbsent(listener) }
    fun removeAnalyticsListener(listener: GarlenexAnalyticsListener) { analyticsListeners.remove(listener) }

    fun setAudioFocusEnabled(enabled: Boolean) { audioFocusEnabled = enabled }
    fun setFallbackVeto(veto: ((EngineType) -> Boolean)?) { fallbackVeto = veto }
    /** Holds the kernel render-path rules (null clears them); answers 1 when rules are held, else 0. */
    fun setRenderPathRules(json: String?): Int { renderPathRules = json; return if (json == null) 0 else 1 }
    fun setRemoteDirectOutKill(kill: Boolean) { remoteDirectOutKill = kill }
    fun setSurfaceVisible(visible: Boolean?) { surfaceVisible = visible }
    fun setCloudVodSession(session: Any?) { cloudVodSession = session }

    /** Opens a new request for [uri]; the stand-in runs no engine, so it stays PREPARING. */
    fun play(uri: String, option: PlayOption): PlaybackRequestId {
        val id = PlaybackRequestId.next()
        activeRequestId = id
        currentUri = uri
        positionMs = option.startPosition.coerceAtLeast(0L)
        speed = option.playbackSpeed
        updateState(id, PlayState.PREPARING)
        return id
    }

    /** Swaps the source of the current request, keeping it PREPARING. */
    fun refreshSource(
        uri: String,
        positionMs: Long = this.positionMs,
        accurate: Boolean = false,
        qualityLabel: String? = null,
        p2pRoomId: String? = null,
    ) {
        val id = activeRequestId ?: return
        currentUri = uri
        this.positionMs = positionMs.coerceAtLeast(0L)
        updateState(id, PlayState.PREPARING)
    }

    fun pause() {
        val id = activeRequestId ?: return
        if (state != PlayState.IDLE && state != PlayState.ERROR) updateState(id, PlayState.PAUSED)
    }

    fun resume() {
        val id = activeRequestId ?: return
        if (state == PlayState.PAUSED) updateState(id, PlayState.PREPARING)
    }

    fun stop() {
        val id = activeRequestId ?: return
        updateState(id, PlayState.IDLE)
        activeEngine = EngineType.AUTO
    }

    fun seekTo(positionMs: Long) { this.positionMs = positionMs.coerceAtLeast(0L) }
    fun setSpeed(speed: Float) { this.speed = speed }

    fun selectTrack(index: Long) {}
    fun selectMediaTrack(type: Int, trackId: Long) {}
    /** Index of the selected track of [type]; -1 while no engine reports tracks. */
    fun currentMediaTrack(type: Int): Int = -1

    /** Restores [engine] as the fallback engine; no engine is held, so nothing is restored. */
    fun restoreFallbackEngine(engine: EngineType): Boolean = false
    /** Reopens the current request on MAO; the native library never loads, so it cannot. */
    fun reopenWithMao(): Boolean = false

    fun framesPresentedCount(): Long = 0L
    /** Frames the engine released to the surface; null while no engine reports them. */
    fun framesReleasedToSurface(): Long? = null
    /** The split-path frame stats as the kernel's JSON blob; null while none are kept. */
    fun splitPathStatsBlob(): String? = null
    fun dumpTraceJson(): String? = null

    /** Stops the network monitor; false when stopping it failed. */
    fun stopNetworkMonitor(): Boolean = runCatching { container.networkMonitor.stop() }.isSuccess

    /**
     * Fails [requestId] at once: the request goes to ERROR and the error to the request flow and
     * the listeners. A null or superseded id changes nothing.
     */
    fun failPlayback(requestId: PlaybackRequestId?, error: GarlenexError) {
        if (requestId == null || requestId != activeRequestId) return
        updateState(requestId, PlayState.ERROR)
        _requestEvents.tryEmit(RequestScopedPlayEvent.Error(requestId, error))
        listeners.forEach { it.onError(error) }
    }

    /** The rungs this device can decode, by the hardware decoders' largest height for each codec. */
    fun filterPlayableRungs(rungs: List<com.garlenex.player.codec.Rung>): List<com.garlenex.player.codec.Rung> {
        val capability = com.garlenex.player.codec.DeviceCapabilityDetector.detect(context)
        return rungs.filter { rung ->
            com.garlenex.player.codec.QualityGate.filterPlayableForCodec(listOf(rung.resolution), capability, rung.codec).isNotEmpty()
        }
    }

    fun release() {
        activeRequestId?.let { updateState(it, PlayState.IDLE) }
        isReleased = true
        listeners.clear()
        analyticsListeners.clear()
        container.release()
    }

    private fun updateState(id: PlaybackRequestId, newState: PlayState) {
        if (_stateFlow.value == newState) return
        _stateFlow.value = newState
        _requestEvents.tryEmit(RequestScopedPlayEvent.StateChanged(id, newState))
        listeners.forEach { it.onStateChanged(newState) }
    }
}
