package com.yy.myuko.shared.data.playback.local

import com.yy.myuko.shared.data.playback.model.PlaybackDiagnosticRequest

import kotlinx.serialization.Serializable

/** 待补报的播放诊断。 */
@Serializable
public data class PendingPlaybackDiagnostic(
    val id: String,
    val request: PlaybackDiagnosticRequest,
)
