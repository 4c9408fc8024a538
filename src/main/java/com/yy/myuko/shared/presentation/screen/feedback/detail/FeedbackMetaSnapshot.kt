/*
 * Converts a FeedbackMeta to and from a serializable snapshot: of copies each field and keeps
 * status as its Int value, and toMeta builds the meta again by turning that Int back into a
 * FeedbackStatus.
 */
package com.yy.myuko.shared.presentation.screen.feedback.detail

import com.yy.myuko.shared.domain.feedback.model.FeedbackMeta
import com.yy.myuko.shared.domain.feedback.model.FeedbackStatus
import kotlinx.serialization.Serializable

/**
 * [FeedbackMeta] 的可序列化快照。
 *
 * [status] 以 Int 保存，[toMeta] 时经 [FeedbackStatus.fromValue] 还原。
 */
@Serializable
data class FeedbackMetaSnapshot(
    val id: String,
    val typeId: Int,
    val typeName: String,
    val content: String,
    val status: Int,
    val createdAt: Long,
) {
    /**
     * All fields except status are passed through unchanged, so status is the only field that gets
     * converted.
     */
    fun toMeta(): FeedbackMeta = FeedbackMeta(
        id = id,
        typeId = typeId,
        typeName = typeName,
        content = content,
        status = FeedbackStatus.fromValue(status),
        createdAt = createdAt,
    )

    /**
     * of stores status as meta.status.value, the same Int form that toMeta reads back.
     */
    companion object {
        /** 从 [FeedbackMeta] 构造快照。 */
        fun of(meta: FeedbackMeta): FeedbackMetaSnapshot = FeedbackMetaSnapshot(
            id = meta.id,
            typeId = meta.typeId,
            typeName = meta.typeName,
            content = meta.content,
            status = meta.status.value,
            createdAt = meta.createdAt,
        )
    }
}
