/*
 * Paging totals for feedback lists, where absent keys decode as zero.
 */
package com.yy.myuko.shared.data.feedback.model

import kotlinx.serialization.Serializable

@Serializable
data class FeedbackPageInfo(
    val total: Long = 0,
    val pages: Int = 0,
)
