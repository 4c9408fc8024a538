package com.yy.myuko.shared.data.comment.model

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

/**
 * Report body for one comment; commentId and reasonType have no defaults and must always be given.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class CommentReportRequest(
    val commentId: String,
    val reasonType: String,
    val reasonDetail: String = "",
    // Sent only when set; a null value is never encoded
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val blockAuthor: Boolean? = null,
)
