/*
 * Fans hot-update callbacks out to any number of collectors through three shared flows, one per
 * event kind. Emitters use non-suspending tryEmit, so callers on Tinker's threads never wait for
 * collectors. The flows differ in what a late subscriber sees: nothing, the last eight, or only
 * the latest.
 */
package com.yy.myuko.business.hotplug.core

import com.yy.myuko.business.hotplug.event.HotplugLoadEvent
import com.yy.myuko.business.hotplug.event.HotplugOperationEvent
import com.yy.myuko.business.hotplug.event.HotplugPatchEvent
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * Process-wide hub of Tinker callbacks: patch synthesis, patch loading and operation events. Load
 * events happen at process start, before anyone subscribes, so the last ones are replayed.
 */
object HotplugEventManager {
    /**
     * No replay, so collectors see only patch events emitted after they subscribe. With 16
     * buffered slots, a slow collector loses the oldest events rather than stalling the emitter.
     */
    private val _patchEvent = MutableSharedFlow<HotplugPatchEvent>(extraBufferCapacity = 16, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    val patchEvent: SharedFlow<HotplugPatchEvent> = _patchEvent.asSharedFlow()

    private val _loadEvent = MutableSharedFlow<HotplugLoadEvent>(replay = 8, extraBufferCapacity = 16, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    val loadEvent: SharedFlow<HotplugLoadEvent> = _loadEvent.asSharedFlow()

    /**
     * Keeps and replays only the latest operation event; a newer one replaces it.
     */
    private val _operationEvent = MutableSharedFlow<HotplugOperationEvent>(replay = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    val operationEvent: SharedFlow<HotplugOperationEvent> = _operationEvent.asSharedFlow()

    /**
     * With DROP_OLDEST, tryEmit never suspends and never fails, so its result can be ignored.
     */
    fun emitPatchEvent(event: HotplugPatchEvent) {
        _patchEvent.tryEmit(event)
    }

    fun emitLoadEvent(event: HotplugLoadEvent) {
        _loadEvent.tryEmit(event)
    }

    fun emitOperationEvent(event: HotplugOperationEvent) {
        _operationEvent.tryEmit(event)
    }
}
