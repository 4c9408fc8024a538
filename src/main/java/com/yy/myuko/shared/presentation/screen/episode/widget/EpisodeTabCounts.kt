package com.yy.myuko.shared.presentation.screen.episode.widget

import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import com.yy.myuko.shared.presentation.screen.episode.comment.CommentState
import com.yy.myuko.shared.presentation.screen.episode.review.ReviewState

/** The counts the comment and review tabs show; null while a count is not known. */
data class EpisodeTabCounts(
    val comment: Int?,
    val review: Int?,
)

/**
 * The comment and review totals last loaded per video, kept for the process, so the enter
 * placeholder of a video opened again shows its tab counts before the lists load.
 */
object EpisodeTabCountMemory {
    private val comments = HashMap<String, Int>()
    private val reviews = HashMap<String, Int>()

    fun comment(videoId: String): Int? = synchronized(this) { comments[videoId] }

    fun review(videoId: String): Int? = synchronized(this) { reviews[videoId] }

    internal fun record(videoId: String, comment: Int?, review: Int?) {
        synchronized(this) {
            if (comment != null) comments[videoId] = comment
            if (review != null) reviews[videoId] = review
        }
    }
}

/**
 * Tab counts of [videoId]: a loaded total wins; until it has loaded, the total remembered from the
 * last visit stands in. Loaded totals are written back after the composition commits.
 */
@Composable
fun rememberEpisodeTabCounts(
    videoId: String,
    commentState: CommentState,
    reviewState: ReviewState,
): EpisodeTabCounts {
    val loadedComment = commentState.totalCount.takeIf { commentState.totalCountLoaded }
    val loadedReview = reviewState.reviewCount.takeIf { reviewState.reviewCountLoaded }
    SideEffect { EpisodeTabCountMemory.record(videoId, loadedComment, loadedReview) }
    return EpisodeTabCounts(
        comment = loadedComment ?: EpisodeTabCountMemory.comment(videoId),
        review = loadedReview ?: EpisodeTabCountMemory.review(videoId),
    )
}
