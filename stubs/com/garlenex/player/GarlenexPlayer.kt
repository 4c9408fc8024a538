// Stand-in for the Garlenex player engine (the native/media3 playback kernel), which no registry
// serves: a plain clock player. It decodes nothing and draws no frame. A play of an http(s) or file
// URI, or of a zqvirtual:// URI read through the play option's upstream data source, reads the
// media's length from its WAV (RIFF) header or its HLS playlist's #EXTINF durations, then reports it prepared and playing,
// advances the position with the clock at the set speed on the main looper, reports progress and
// completes at the end; media it cannot read fails the request as the engine's errors do. Other
// URIs stay PREPARING. It holds what callers set and releases.
package com.garlenex.player

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.media3.common.C
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import com.garlenex.player.config.SettingsManager
import com.garlenex.player.di.SdkContainer
import com.garlenex.player.engine.EngineType
import com.garlenex.player.engine.mao.MaoEngine
import java.io.DataInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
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
    val duration: Long get() = durationMs
    val bufferedPositionMs: Long get() = positionMs
    val bufferDurationMs: Long get() = 0L
    val mediaTracks: List<MaoEngine.TrackInfo> get() = emptyList()

    @Volatile private var positionMs: Long = 0L
    /** The media's length, read from its header; 0 until the request is prepared. */
    @Volatile private var durationMs: Long = 0L
    /** The clock time the position was last advanced at, while the clock runs. */
    private var clockAtMs: Long = 0L
    /** The clock time the current request's media was opened at. */
    private var openedAtMs: Long = 0L
    private val mainHandler = Handler(Looper.getMainLooper())
    private val tick = object : Runnable {
        override fun run() {
            if (state != PlayState.PLAYING) return
            advanceClock()
            val id = activeRequestId ?: return
            _progressFlow.tryEmit(positionMs)
            listeners.forEach { it.onProgress(positionMs, durationMs) }
            if (positionMs >= durationMs) complete(id) else mainHandler.postDelayed(this, PROGRESS_INTERVAL_MS)
        }
    }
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
    /** The data source of the current request's play option; zqvirtual:// URIs are read through it. */
    @Volatile private var upstream: DataSource.Factory? = null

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

    /** Opens a new request for [uri]: PREPARING until its media's length is read. */
    fun play(uri: String, option: PlayOption): PlaybackRequestId {
        stopClock()
        val id = PlaybackRequestId.next()
        activeRequestId = id
        currentUri = uri
        positionMs = option.startPosition.coerceAtLeast(0L)
        durationMs = 0L
        speed = option.playbackSpeed
        upstream = option.upstreamDataSourceFactory
        updateState(id, PlayState.PREPARING)
        open(id, uri)
        return id
    }

    /** Swaps the source of the current request: PREPARING until the new media's length is read. */
    fun refreshSource(
        uri: String,
        positionMs: Long = this.positionMs,
        accurate: Boolean = false,
        qualityLabel: String? = null,
        p2pRoomId: String? = null,
    ) {
        val id = activeRequestId ?: return
        stopClock()
        currentUri = uri
        this.positionMs = positionMs.coerceAtLeast(0L)
        durationMs = 0L
        updateState(id, PlayState.PREPARING)
        open(id, uri)
    }

    fun pause() {
        val id = activeRequestId ?: return
        stopClock()
        if (state != PlayState.IDLE && state != PlayState.ERROR) updateState(id, PlayState.PAUSED)
    }

    /** Plays on from a pause or the end; a request whose media is not read yet goes back to PREPARING. */
    fun resume() {
        val id = activeRequestId ?: return
        if (state != PlayState.PAUSED && state != PlayState.COMPLETED) return
        if (durationMs <= 0L) {
            updateState(id, PlayState.PREPARING)
            return
        }
        updateState(id, PlayState.PLAYING)
        startClock()
    }

    fun stop() {
        val id = activeRequestId ?: return
        stopClock()
        updateState(id, PlayState.IDLE)
        activeEngine = EngineType.AUTO
    }

    fun seekTo(positionMs: Long) {
        advanceClock()
        this.positionMs = positionMs.coerceAtLeast(0L).let { if (durationMs > 0L) it.coerceAtMost(durationMs) else it }
        if (state == PlayState.PLAYING || state == PlayState.PAUSED) _progressFlow.tryEmit(this.positionMs)
    }

    fun setSpeed(speed: Float) {
        advanceClock()
        this.speed = speed
    }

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
        stopClock()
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
        stopClock()
        activeRequestId?.let { updateState(it, PlayState.IDLE) }
        isReleased = true
        listeners.clear()
        analyticsListeners.clear()
        container.release()
    }

    /** Reads the media's length off the main thread, then prepares [id] on the main looper. */
    private fun open(id: PlaybackRequestId, uri: String) {
        val source = upstream?.takeIf { uri.startsWith("zqvirtual://") }
        if (source == null && !uri.startsWith("http://") && !uri.startsWith("https://") && !uri.startsWith("file:")) return
        openedAtMs = SystemClock.elapsedRealtime()
        thread(name = "GarlenexPlayer-open", isDaemon = true) {
            val length = runCatching { if (source != null) readDurationMs(source.createDataSource(), uri) else readWavDurationMs(uri) }
            mainHandler.post { if (id == activeRequestId && !isReleased) onOpened(id, length) }
        }
    }

    private fun onOpened(id: PlaybackRequestId, length: Result<Long>) {
        val failure = length.exceptionOrNull()
        if (failure != null) {
            val (code, message) = engineError(failure)
            stopClock()
            updateState(id, PlayState.ERROR)
            val error = GarlenexError.PlaybackFailed(message, engineErrorCode = code, engineName = EngineType.MEDIA3.name)
            _requestEvents.tryEmit(RequestScopedPlayEvent.Error(id, error))
            listeners.forEach { it.onError(error) }
            return
        }
        if (state == PlayState.IDLE || state == PlayState.ERROR) return
        activeEngine = EngineType.MEDIA3
        durationMs = length.getOrThrow()
        positionMs = positionMs.coerceAtMost(durationMs)
        listeners.forEach { it.onPrepared() }
        val paused = state == PlayState.PAUSED
        if (!paused) updateState(id, PlayState.PREPARED)
        if (!paused && id == activeRequestId && state == PlayState.PREPARED) {
            updateState(id, PlayState.PLAYING)
            startClock()
        }
        if (id != activeRequestId) return
        val elapsedMs = SystemClock.elapsedRealtime() - openedAtMs
        _requestEvents.tryEmit(RequestScopedPlayEvent.FirstFrameRendered(id, elapsedMs))
        listeners.forEach { it.onFirstFrameRendered(elapsedMs) }
    }

    private fun complete(id: PlaybackRequestId) {
        stopClock()
        updateState(id, PlayState.COMPLETED)
        _requestEvents.tryEmit(RequestScopedPlayEvent.Completed(id))
        listeners.forEach { it.onCompleted() }
    }

    private fun startClock() {
        mainHandler.removeCallbacks(tick)
        clockAtMs = SystemClock.elapsedRealtime()
        if (state == PlayState.PLAYING) mainHandler.postDelayed(tick, PROGRESS_INTERVAL_MS)
    }

    private fun stopClock() {
        advanceClock()
        mainHandler.removeCallbacks(tick)
    }

    /** Moves the position on by the clock time since the last advance, at the set speed, while playing. */
    private fun advanceClock() {
        val now = SystemClock.elapsedRealtime()
        if (state == PlayState.PLAYING) {
            positionMs = (positionMs + ((now - clockAtMs) * speed).toLong()).coerceAtMost(durationMs)
        }
        clockAtMs = now
    }

    private fun updateState(id: PlaybackRequestId, newState: PlayState) {
        if (_stateFlow.value == newState) return
        _stateFlow.value = newState
        _requestEvents.tryEmit(RequestScopedPlayEvent.StateChanged(id, newState))
        listeners.forEach { it.onStateChanged(newState) }
    }

    private companion object {
        const val PROGRESS_INTERVAL_MS = 250L

        /** The length of the media at [uri] read through [source]. */
        fun readDurationMs(source: DataSource, uri: String): Long {
            source.open(DataSpec(android.net.Uri.parse(uri)))
            val input = object : InputStream() {
                override fun read(): Int = ByteArray(1).let { if (read(it, 0, 1) == -1) -1 else it[0].toInt() and 0xff }
                override fun read(b: ByteArray, off: Int, len: Int): Int =
                    source.read(b, off, len).let { if (it == C.RESULT_END_OF_INPUT) -1 else it }
                override fun close() = source.close()
            }
            return readDurationMs(input)
        }

        /** The length of the media at [uri], read from its head. */
        fun readWavDurationMs(uri: String): Long {
            val connection = URL(uri).openConnection()
            connection.connectTimeout = 10_000
            connection.readTimeout = 10_000
            if (connection is HttpURLConnection) {
                connection.setRequestProperty("Range", "bytes=0-4095")
                val status = connection.responseCode
                if (status >= 400) {
                    connection.disconnect()
                    throw HttpStatusException(status)
                }
            }
            try {
                return readDurationMs(connection.getInputStream())
            } finally {
                (connection as? HttpURLConnection)?.disconnect()
            }
        }

        /** The length of an HLS playlist (the sum of its #EXTINF durations) or of a WAV, from its RIFF header: the data chunk's bytes over the byte rate. */
        fun readDurationMs(stream: InputStream): Long {
            DataInputStream(stream.buffered()).use { input ->
                input.mark(16)
                val head = ByteArray(7).also { input.readFully(it) }
                input.reset()
                if (String(head, Charsets.US_ASCII) == "#EXTM3U") {
                    return (input.readBytes().decodeToString().lines().filter { it.startsWith("#EXTINF:") }
                        .sumOf { it.removePrefix("#EXTINF:").substringBefore(',').trim().toDouble() } * 1000).toLong()
                }
                val riff = ByteArray(12).also { input.readFully(it) }
                if (String(riff, 0, 4, Charsets.US_ASCII) != "RIFF" || String(riff, 8, 4, Charsets.US_ASCII) != "WAVE") {
                    throw UnsupportedMediaException("not a RIFF WAVE file")
                }
                var byteRate = 0L
                while (true) {
                    val header = ByteArray(8).also { input.readFully(it) }
                    val id = String(header, 0, 4, Charsets.US_ASCII)
                    val size = le32(header, 4)
                    when (id) {
                        "fmt " -> {
                            val fmt = ByteArray(size.toInt()).also { input.readFully(it) }
                            byteRate = le32(fmt, 8)
                        }
                        "data" -> {
                            if (byteRate <= 0L) throw UnsupportedMediaException("no format before data")
                            return size * 1000L / byteRate
                        }
                        else -> input.skipBytes((size + (size and 1L)).toInt())
                    }
                }
            }
        }

        private fun le32(bytes: ByteArray, at: Int): Long =
            (0 until 4).fold(0L) { acc, i -> acc or ((bytes[at + i].toLong() and 0xff) shl (8 * i)) }

        /** The engine's error code (media3's) and message for a media that could not be read. */
        fun engineError(failure: Throwable): Pair<Int, String> = when (failure) {
            is HttpStatusException -> 2004 to "Source error: HTTP ${failure.status}"
            is FileNotFoundException -> 2005 to "Source error: file not found"
            is SocketTimeoutException -> 2002 to "Source error: timeout"
            is UnsupportedMediaException -> 3003 to "Source error: ${failure.message}"
            is IOException -> 2001 to "Source error: ${failure.message ?: failure::class.simpleName}"
            else -> 3001 to "Source error: ${failure.message ?: failure::class.simpleName}"
        }
    }

    private class HttpStatusException(val status: Int) : IOException("HTTP $status")
    private class UnsupportedMediaException(message: String) : IOException(message)
}
