/*
 * Outcome of a play history query: status, message, entries, total count and page count.
 */
package com.yy.myuko.shared.domain.playhistory.model

data class PlayHistoryResult(
    val success: Boolean,
    val message: String,
    val histories: List<PlayHistory>,
    val total: Int,
    val pages: Int
)
