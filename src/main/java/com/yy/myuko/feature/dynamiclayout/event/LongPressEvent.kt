package com.yy.myuko.feature.dynamiclayout.event

import kotlinx.serialization.Serializable

/**
 * 长按事件。 Every instance is the one object, so all compare equal.
 */
@Serializable
data object LongPressEvent : ComponentEvent
