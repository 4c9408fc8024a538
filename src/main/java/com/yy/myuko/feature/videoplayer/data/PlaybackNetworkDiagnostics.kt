package com.yy.myuko.feature.videoplayer.data

import kotlinx.coroutines.flow.StateFlow
import org.openani.mediamp.features.Feature
import org.openani.mediamp.features.FeatureKey

/** What the network operation in progress is. */
enum class PlaybackNetworkOperation {
    Normal,
    Seek,
    SourceSwitch,
}

/** Transfer state of the current source. Null: not measured yet. */
data class PlaybackNetworkSnapshot(
    /** Bytes per second. */
    val throughputBps: Long? = null,
    /** Time since the last byte arrived. */
    val noDataDurationMs: Long? = null,
    val bufferAheadMs: Long? = null,
    val recentOperation: PlaybackNetworkOperation = PlaybackNetworkOperation.Normal,
)

interface PlaybackNetworkDiagnostics : Feature {
    val snapshot: StateFlow<PlaybackNetworkSnapshot>

    /** Whether the default network is fast; null when unknown. */
    fun defaultNetworkFast(): Boolean?

    companion object Key : FeatureKey<PlaybackNetworkDiagnostics>
}
