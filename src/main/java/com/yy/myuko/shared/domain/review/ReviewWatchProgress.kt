/*
 * Holds a watched-seconds total and an unlocked flag, defaulting to zero and false.
 */
package com.yy.myuko.shared.domain.review

data class ReviewWatchProgress(
    val watchedSeconds: Long = 0L,
    val unlocked: Boolean = false,
)
