/*
 * A queued play history change awaiting cloud sync: the operation, the playback state to send, and
 * retry bookkeeping.
 */
package com.yy.myuko.shared.domain.playhistory.model

data class PlayHistoryPendingSync(
    val viewerKey: String,
    val videoId: Long,
    val op: PlayHistorySyncOp,
    val episodeNum: Int,
    val playerCode: String,
    val episodeName: String,
    val playPositionMs: Long,
    val durationMs: Long,
    val lastPlayTime: Long,
    val attempts: Int,
    val nextAttemptAt: Long,
    val lastError: String?,
    val createdAt: Long
)
