/*
 * Pairs a component event with the id of the node receiving it.
 */
package com.yy.myuko.feature.dynamiclayout.event

data class RoutedEvent(
    val targetNodeId: String,
    val event: ComponentEvent,
)
