/*
 * Adapts network diagnostics to the DownloadSpeed feature by mapping each snapshot's throughput.
 */
package com.yy.myuko.feature.videoplayer.data

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

/** [DownloadSpeed] read from the throughput of a [PlaybackNetworkSnapshot] flow. */
class PlaybackNetworkDownloadSpeed(
    snapshot: StateFlow<PlaybackNetworkSnapshot>,
    scope: CoroutineScope,
) : DownloadSpeed {
    /**
     * Shared eagerly, so the value is current from construction. An unmeasured (null) throughput
     * becomes -1, the unknown marker of DownloadSpeed.
     */
    override val speedBps: StateFlow<Long> =
        snapshot.map { it.throughputBps ?: -1L }.stateIn(scope, SharingStarted.Eagerly, snapshot.value.throughputBps ?: -1L)
}
