/*
 * Serializable payload with a marked count that decodes as 0 when absent.
 */
package com.yy.myuko.shared.data.notice.model

import kotlinx.serialization.Serializable

@Serializable
data class PopupNoticeReadData(
    val marked: Int = 0,
)
