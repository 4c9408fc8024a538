/*
 * Holds a playback diagnostic reply, where absent fields decode to an empty id and false.
 */
package com.yy.myuko.shared.data.playback.model

import kotlinx.serialization.Serializable

@Serializable
data class PlaybackDiagnosticResponseData(
    val reportId: String = "",
    val accepted: Boolean = false
)
