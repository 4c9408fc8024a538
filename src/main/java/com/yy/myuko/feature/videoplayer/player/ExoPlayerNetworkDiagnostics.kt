package com.yy.myuko.feature.videoplayer.player

import android.os.SystemClock
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import com.yy.myuko.feature.videoplayer.data.PlaybackNetworkDiagnostics
import com.yy.myuko.feature.videoplayer.data.PlaybackNetworkOperation
import com.yy.myuko.feature.videoplayer.data.PlaybackNetworkSnapshot
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.openani.mediamp.PlaybackState

/**
 * The player's network diagnostics: throughput from the requests of the source, how long no data
 * has come in while buffering, the buffer ahead, and the last seek or source switch.
 */
internal class ExoPlayerNetworkDiagnostics(
    private val playbackStateFlow: StateFlow<PlaybackState>,
    private val clock: () -> Long = SystemClock::elapsedRealtime,
) : PlaybackNetworkDiagnostics {

    private val state = MutableStateFlow(PlaybackNetworkSnapshot())
    override val snapshot: StateFlow<PlaybackNetworkSnapshot> get() = state

    override fun defaultNetworkFast(): Boolean? = MyukoGarlenexMediampPlayer.defaultNetworkFastOrNull()

    @Volatile private var lastDataAtMs: Long? = null
    @Volatile private var buffering = false
    @Volatile private var keyUriLookup: ((String) -> String?)? = null

    // Declared bitrate of the selected tracks, and the media rate and narrowband flag of the
    // gateway's range reads, as the player last set them.
    @Volatile private var declaredBitrateBps: Long? = null
    @Volatile private var gatewayRangeBps: Long? = null
    @Volatile private var gatewayNarrowband: Boolean = false

    /**
     * Told of the source's transfers: bytes mark data coming in, and each finished or failed
     * network request becomes one sample.
     */
    val transferListener: FailureAwareTransferListener = object : FailureAwareTransferListener {
        // Per source: the start time and the bytes so far.
        private val transfers = ConcurrentHashMap<DataSource, LongArray>()

        override fun onTransferInitializing(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean) {}

        override fun onTransferStart(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean) {
            if (isNetwork) transfers[source] = longArrayOf(clock(), 0L)
        }

        override fun onBytesTransferred(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean, bytesTransferred: Int) {
            if (!isNetwork) return
            transfers[source]?.let { it[1] += bytesTransferred.toLong() }
            lastDataAtMs = clock()
        }

        override fun onTransferEnd(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean) {
            val transfer = transfers.remove(source) ?: return
            record(HostRequestSample(dataSpec.uri?.host, transfer[1], clock() - transfer[0], null, false))
        }

        override fun onOpenFailed(source: DataSource, dataSpec: DataSpec, error: IOException) {
            transfers.remove(source)
            record(HostRequestSample(dataSpec.uri?.host, 0L, 0L, null, true))
        }
    }

    @Synchronized
    fun record(sample: HostRequestSample) {
        if (sample.bytes > 0L) lastDataAtMs = clock()
        val throughput = if (sample.bytes > 0L && sample.durationMs > 0L) sample.bytes * 8_000L / sample.durationMs else null
        state.value = state.value.copy(
            throughputBps = throughput ?: state.value.throughputBps,
            noDataDurationMs = noDataMs(),
        )
    }

    @Synchronized
    fun bufferingChanged(isBuffering: Boolean, bufferAheadMs: Long?, throughputBps: Long?, fromStallEdge: Boolean = false) {
        if (isBuffering && !buffering && lastDataAtMs == null) lastDataAtMs = clock()
        buffering = isBuffering
        state.value = state.value.copy(
            throughputBps = throughputBps ?: state.value.throughputBps,
            noDataDurationMs = noDataMs(),
            bufferAheadMs = bufferAheadMs,
        )
    }

    @Synchronized
    fun updatePlayerState(bufferAheadMs: Long?, bitrateBps: Long?, estimatedBufferAheadMs: Long?, estimateFromMp4: Boolean) {
        declaredBitrateBps = bitrateBps
        state.value = state.value.copy(bufferAheadMs = bufferAheadMs, noDataDurationMs = noDataMs())
    }

    fun updateGatewayState(rangeBps: Long?, narrowband: Boolean) {
        gatewayRangeBps = rangeBps
        gatewayNarrowband = narrowband
    }

    @Synchronized
    fun markOperation(operation: PlaybackNetworkOperation) {
        state.value = state.value.copy(recentOperation = operation)
    }

    /** A new source: what was measured for the old one no longer holds. */
    @Synchronized
    fun resetSource(operation: PlaybackNetworkOperation) {
        lastDataAtMs = null
        buffering = false
        state.value = PlaybackNetworkSnapshot(recentOperation = operation)
    }

    fun setKeyUriLookup(lookup: (String) -> String?) {
        keyUriLookup = lookup
    }

    private fun noDataMs(): Long? {
        if (!buffering && playbackStateFlow.value != PlaybackState.PAUSED_BUFFERING) return null
        val last = lastDataAtMs ?: return null
        return clock() - last
    }
}
