package com.yy.myuko.shared.domain.notice.model

import com.yy.myuko.business.base.data.PageInfoApi
import kotlinx.serialization.Serializable

/**
 * 公告列表查询结果
 */
@Serializable
data class NoticeListResult(
    val success: Boolean,
    val message: String,
    val notices: List<Notice>?,
    val pageInfo: PageInfoApi?
)
