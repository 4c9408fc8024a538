/*
 * Page totals for play history; missing fields decode as 0.
 */
package com.yy.myuko.shared.data.playhistory.model

import kotlinx.serialization.Serializable

@Serializable
data class PlayHistoryPageInfo(
    val total: Int = 0,
    val pages: Int = 0
)
