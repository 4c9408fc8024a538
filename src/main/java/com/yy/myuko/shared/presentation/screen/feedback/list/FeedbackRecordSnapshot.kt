/*
 * Converts feedback list records to and from a kotlinx-serializable form: of flattens a
 * FeedbackRecord, and toRecord rebuilds one. Status is the only field that changes shape; all
 * other fields are copied as they are.
 */
package com.yy.myuko.shared.presentation.screen.feedback.list

import com.yy.myuko.shared.domain.feedback.model.FeedbackRecord
import com.yy.myuko.shared.domain.feedback.model.FeedbackStatus
import kotlinx.serialization.Serializable

/**
 * 把 domain model 展平成可序列化的 snapshot，status 以整数值保存。
 */
@Serializable
data class FeedbackRecordSnapshot(
    val id: String,
    val typeId: Int,
    val typeName: String,
    val content: String,
    val status: Int,
    val hasUnreadReply: Boolean,
    val replyCount: Int,
    val lastReplyAt: Long?,
    val createdAt: Long
) {
    /**
     * Rebuilds the domain record by turning the stored integer back through
     * FeedbackStatus.fromValue, so how an unmatched integer is handled is decided there.
     */
    fun toRecord(): FeedbackRecord = FeedbackRecord(
        id = id,
        typeId = typeId,
        typeName = typeName,
        content = content,
        status = FeedbackStatus.fromValue(status),
        hasUnreadReply = hasUnreadReply,
        replyCount = replyCount,
        lastReplyAt = lastReplyAt,
        createdAt = createdAt
    )

    companion object {
        // Stores record.status.value. of(r).toRecord() equals r only if fromValue maps each value
        // back to the same status.
        fun of(record: FeedbackRecord): FeedbackRecordSnapshot = FeedbackRecordSnapshot(
            id = record.id,
            typeId = record.typeId,
            typeName = record.typeName,
            content = record.content,
            status = record.status.value,
            hasUnreadReply = record.hasUnreadReply,
            replyCount = record.replyCount,
            lastReplyAt = record.lastReplyAt,
            createdAt = record.createdAt
        )
    }
}
