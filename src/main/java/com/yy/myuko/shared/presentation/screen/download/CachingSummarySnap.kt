/*
 * Holds a serializable copy of the caching summary and converts it to and from CachingSummaryUi.
 * The failure reason is stored as the enum constant's name string: of writes that name and toUi
 * looks it up again.
 */
package com.yy.myuko.shared.presentation.screen.download

import kotlinx.serialization.Serializable

@Serializable
data class CachingSummarySnap(
    val activeCount: Int = 0,
    val waitingCount: Int = 0,
    val totalProgress: Float = 0f,
    val failedCount: Int = 0,
    val pausedCount: Int = 0,
    val failureReason: String = DownloadFailureReason.UNKNOWN.name,
) {
    /**
     * Matches failureReason against each DownloadFailureReason name. Any string with no match maps
     * to UNKNOWN instead of throwing, as valueOf would.
     */
    fun toUi(): CachingSummaryUi {
        return CachingSummaryUi(
            activeCount = activeCount,
            waitingCount = waitingCount,
            totalProgress = totalProgress,
            failedCount = failedCount,
            pausedCount = pausedCount,
            failureReason = DownloadFailureReason.entries.firstOrNull { it.name == failureReason }
                ?: DownloadFailureReason.UNKNOWN,
        )
    }

    companion object {
        /**
         * Copies every field unchanged except the failure reason, which is reduced to its name so
         * the snapshot stays a plain string.
         */
        fun of(summary: CachingSummaryUi): CachingSummarySnap {
            return CachingSummarySnap(
                activeCount = summary.activeCount,
                waitingCount = summary.waitingCount,
                totalProgress = summary.totalProgress,
                failedCount = summary.failedCount,
                pausedCount = summary.pausedCount,
                failureReason = summary.failureReason.name,
            )
        }
    }
}
