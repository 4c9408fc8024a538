/*
 * Serializable event carrying a string value; decoding without one falls back to its default.
 */
package com.yy.myuko.feature.dynamiclayout.event

import kotlinx.serialization.Serializable

@Serializable
data class ValueChangedEvent(
    val value: String = "",
) : ComponentEvent
