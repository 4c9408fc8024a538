/*
 * Pairs a discovered cast device with a free-text reason as one immutable value.
 */
package com.yy.myuko.shared.presentation.screen.cast

import com.yy.myuko.feature.cast.ssdp.DeviceInfo

data class CastOnlineFallbackPrompt(
    val device: DeviceInfo,
    val reason: String,
)
