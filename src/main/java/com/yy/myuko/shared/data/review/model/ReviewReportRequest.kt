package com.yy.myuko.shared.data.review.model

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

/**
 * 리뷰 신고 요청.
 * blockAuthor는 null이면 직렬화 시 생략된다.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class ReviewReportRequest(
    val reviewId: String,
    val reason: String = "",
    val reasonType: String = "",
    val reasonDetail: String = "",
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val blockAuthor: Boolean? = null,
)
