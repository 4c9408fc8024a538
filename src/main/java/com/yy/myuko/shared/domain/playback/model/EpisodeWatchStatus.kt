package com.yy.myuko.shared.domain.playback.model

/**
 * Completed and Unwatched are singletons, while InProgress carries the position.
 */
sealed interface EpisodeWatchStatus {
    data object Completed : EpisodeWatchStatus

    data class InProgress(val positionMs: Long) : EpisodeWatchStatus

    data object Unwatched : EpisodeWatchStatus

    companion object {
        // An episode counts as completed once at least 95% of it has been watched.
        fun from(positionMs: Long, durationMs: Long): EpisodeWatchStatus {
            // Any position of zero or less counts as unwatched, even when the duration is unknown.
            if (positionMs <= 0L) {
                return Unwatched
            }
            // A duration of zero or less is treated as unknown, so the result is never Completed,
            // and the check runs before any division by zero. The cast to double keeps the
            // fraction. With a duration of 60,000, a position of 57,000 gives 0.95 (Completed),
            // and 56,999 gives InProgress.
            if (durationMs <= 0L || positionMs.toDouble() / durationMs < 0.95) {
                return InProgress(positionMs)
            }
            return Completed
        }
    }
}
