/*
 * Per-video watch progress, read once or as a stream, updated by adding seconds or marking a video
 * unlocked.
 */
package com.yy.myuko.shared.domain.review

import kotlinx.coroutines.flow.Flow

/** 各视频的观看进度（用于解锁评分）。 */
interface ReviewWatchProgressStore {
    fun observe(videoId: String): Flow<ReviewWatchProgress>

    fun progress(videoId: String): ReviewWatchProgress

    fun add(videoId: String, deltaSeconds: Long)

    fun markUnlocked(videoId: String)
}
