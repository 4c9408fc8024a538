/*
 * Bundles a list of feedback records with a separately reported totalCount.
 */
package com.yy.myuko.shared.domain.feedback.model

data class FeedbackListResult(
    val items: List<FeedbackRecord>,
    val totalCount: Int,
)
