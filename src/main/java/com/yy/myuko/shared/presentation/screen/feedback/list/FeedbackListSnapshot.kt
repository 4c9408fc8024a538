/*
 * Serializable mirror of FeedbackListResult. The of function turns a result into snapshots record
 * by record, and toResult maps them back, carrying totalCount unchanged both ways.
 */
package com.yy.myuko.shared.presentation.screen.feedback.list

import com.yy.myuko.shared.domain.feedback.model.FeedbackListResult

import kotlinx.serialization.Serializable

@Serializable
internal data class FeedbackListSnapshot(
    private val items: List<FeedbackRecordSnapshot>,
    private val totalCount: Int,
) {
    /**
     * Items keep their order, and totalCount is passed through rather than recomputed from the
     * list size.
     */
    fun toResult(): FeedbackListResult = FeedbackListResult(
        items = items.map(FeedbackRecordSnapshot::toRecord),
        totalCount = totalCount,
    )

    companion object {
        fun of(result: FeedbackListResult): FeedbackListSnapshot = FeedbackListSnapshot(
            items = result.items.map(FeedbackRecordSnapshot.Companion::of),
            totalCount = result.totalCount,
        )
    }
}
