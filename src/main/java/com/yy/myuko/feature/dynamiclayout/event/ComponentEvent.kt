package com.yy.myuko.feature.dynamiclayout.event

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.map

/** An event a component sends out: a click, a changed value, its own screen events. */
interface ComponentEvent

/** Carries the events components send to whoever collects them, tagged with the sending node. */
class EventRouter {
    private val published = MutableSharedFlow<PublishedEvent>(extraBufferCapacity = 64)

    /** Sends [event] from the node [sourceNodeId]; returns false when the buffer is full. */
    fun dispatch(sourceNodeId: String, event: ComponentEvent): Boolean =
        published.tryEmit(PublishedEvent(sourceNodeId, event))

    /** Every event sent from now on, with its source. */
    fun collectPublished(): Flow<PublishedEvent> = published

    /** Every event sent from now on. */
    fun collectAll(): Flow<ComponentEvent> = published.map { it.event }
}
