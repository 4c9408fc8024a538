/*
 * Defines a serializable pending diagnostic entry, an id plus its request, and the list, save and
 * delete-by-id contract a retry queue offers for such entries.
 */
package com.yy.myuko.shared.data.playback.local

import com.yy.myuko.shared.data.playback.model.PlaybackDiagnosticRequest

import kotlinx.serialization.Serializable

/** 待补报的播放诊断。 */
@Serializable
public data class PendingPlaybackDiagnostic(
    val id: String,
    val request: PlaybackDiagnosticRequest,
)
/** 上报失败、待补报的播放诊断队列。 */
interface PlaybackDiagnosticPendingQueue {
    fun list(): List<PendingPlaybackDiagnostic>

    fun save(pending: PendingPlaybackDiagnostic)

    fun delete(id: String)
}
