/*
 * Serializable visibility event; decoding without a visible field yields true, meaning shown.
 */
package com.yy.myuko.feature.dynamiclayout.event

import kotlinx.serialization.Serializable

@Serializable
data class VisibilityEvent(
    val visible: Boolean = true,
) : ComponentEvent
