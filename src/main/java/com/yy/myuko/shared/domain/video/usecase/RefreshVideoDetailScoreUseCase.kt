package com.yy.myuko.shared.domain.video.usecase

import arrow.core.Either
import com.yy.myuko.shared.domain.review.repository.ReviewRepository
import com.yy.myuko.shared.domain.video.VideoRepository
import com.yy.myuko.shared.domain.video.error.VideoError

/**
 * Re-reads a video's score after a review changed it: the review overview answers first when it
 * carries a score, otherwise the detail is fetched again past its cache.
 */
class RefreshVideoDetailScoreUseCase(
    private val videoRepository: VideoRepository,
    private val reviewRepository: ReviewRepository?,
) {
    suspend operator fun invoke(videoId: String): Either<VideoError, VideoDetailScore> {
        val summary = reviewRepository?.getOverview(videoId)?.getOrNull()?.summary
        val score = summary?.score
        if (score != null) return Either.Right(VideoDetailScore(score, summary.ratingCount.toLong()))
        videoRepository.invalidateVideoDetail(videoId)
        return videoRepository.getVideoDetail(videoId).map { VideoDetailScore(it.score, it.scoreCount) }
    }
}
