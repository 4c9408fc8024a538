/*
 * Serializable paging parameters for a notice list request, with pageIndex 1 and pageSize 10 by
 * default.
 */
package com.yy.myuko.shared.data.notice.model

import kotlinx.serialization.Serializable

@Serializable
data class NoticeListRequest(
    val pageIndex: Int = 1,
    val pageSize: Int = 10
)
