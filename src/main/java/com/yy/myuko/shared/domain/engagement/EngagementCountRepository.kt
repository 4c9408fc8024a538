/*
 * Contract for reading the counts of several videos in one call and dropping one video's cached
 * counts.
 */
package com.yy.myuko.shared.domain.engagement

import arrow.core.Either
import com.yy.myuko.shared.domain.engagement.error.EngagementError
import com.yy.myuko.shared.domain.engagement.model.EngagementCount

/** 视频互动计数（点赞、收藏等）。实现在 data 层。 */
interface EngagementCountRepository {
    suspend fun getCounts(videoIds: List<String>): Either<EngagementError, List<EngagementCount>>

    /** 丢弃该视频的计数缓存。 */
    fun invalidate(videoId: String)
}
