/*
 * Serializable request carrying notice id strings; the list has no default.
 */
package com.yy.myuko.shared.data.notice.model

import kotlinx.serialization.Serializable

@Serializable
data class PopupNoticeReadRequest(
    val noticeIds: List<String>,
)
