/*
 * Identifies a route by node id and event class; data-class equality compares both.
 */
package com.yy.myuko.feature.dynamiclayout.event

import kotlin.reflect.KClass

data class RouteKey(
    val nodeId: String,
    val eventType: KClass<out ComponentEvent>,
)
