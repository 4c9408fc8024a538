/*
 * Pairs a component event with the id of the node that emitted it.
 */
package com.yy.myuko.feature.dynamiclayout.event

data class PublishedEvent(
    val sourceNodeId: String,
    val event: ComponentEvent,
)
