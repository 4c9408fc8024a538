package com.yy.myuko.feature.videoplayer.player

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * Hands the kernel's software-decode switches of the current request to the UI: the last switch
 * not yet shown is replayed to a late collector until the UI consumes it or a new request clears it.
 */
internal class SoftwareDecodeSwitchRelay {
    private val flow = MutableSharedFlow<SoftwareDecodeSwitch>(replay = 1, extraBufferCapacity = 4)

    val switches: SharedFlow<SoftwareDecodeSwitch> = flow.asSharedFlow()

    fun emit(event: SoftwareDecodeSwitch) {
        flow.tryEmit(event)
    }

    /** The UI showed [switch]: it is not replayed. */
    @OptIn(kotlinx.coroutines.ExperimentalCoroutinesApi::class)
    fun consume(switch: SoftwareDecodeSwitch) {
        if (flow.replayCache.lastOrNull() === switch) flow.resetReplayCache()
    }

    @OptIn(kotlinx.coroutines.ExperimentalCoroutinesApi::class)
    fun clear() {
        flow.resetReplayCache()
    }
}
