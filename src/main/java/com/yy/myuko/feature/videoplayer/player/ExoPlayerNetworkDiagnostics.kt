package com.yy.myuko.feature.videoplayer.player

import android.os.SystemClock
import com.yy.myuko.feature.videoplayer.data.PlaybackNetworkDiagnostics
import com.yy.myuko.feature.videoplayer.data.PlaybackNetworkOperation
import com.yy.myuko.feature.videoplayer.data.PlaybackNetworkSnapshot
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.tallator.mediamp.PlaybackState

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
    fun updatePlayerState(bufferAheadMs: Long?, bitrateBps: Long?, estimateFromMp4: Boolean, previousFromMp4: Boolean) {
        declaredBitrateBps = bitrateBps
        state.value = state.value.copy(bufferAheadMs = bufferAheadMs, noDataDurationMs = noDataMs())
    }

    fun updateGatewayState(rangeBps: Long?, narrowband: Boolean) {
        gatewayRangeBps = rangeBps
        gatewayNarrowband = narrowband
    }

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
