/*
 * Holds one decoded page of notices, with a success flag and a message.
 */
package com.yy.myuko.shared.data.notice.model

import com.yy.myuko.business.base.data.PageInfoApi
import kotlinx.serialization.Serializable

/**
 * A response without notices decodes to an empty list, and one without pageinfo decodes to null.
 */
@Serializable
data class NoticeListData(
    val success: Boolean,
    val message: String,
    val notices: List<NoticeInfo> = emptyList(),
    val pageinfo: PageInfoApi? = null
)
