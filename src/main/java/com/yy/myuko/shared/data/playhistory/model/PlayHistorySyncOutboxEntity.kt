/*
 * Room row for one queued play-history sync operation: the playback snapshot to send, plus retry
 * state in attempts, nextAttemptAt and lastError.
 */
package com.yy.myuko.shared.data.playhistory.model

import androidx.room.Entity
import androidx.room.Index

/**
 * The composite key allows at most one queued row per viewer, video, op and episode.
 */
@Entity(
    tableName = "play_history_sync_outbox",
    primaryKeys = ["viewerKey", "videoId", "op", "episodeNum"],
    indices = [Index("viewerKey", "nextAttemptAt"), Index("viewerKey")],
)
data class PlayHistorySyncOutboxEntity(
    val viewerKey: String,
    val videoId: Long,
    val op: String,
    val episodeNum: Int,
    val playerCode: String,
    val episodeName: String,
    val playPositionMs: Long,
    val durationMs: Long,
    val lastPlayTime: Long,
    val attempts: Int,
    val nextAttemptAt: Long,
    val lastError: String?,
    val createdAt: Long,
)
