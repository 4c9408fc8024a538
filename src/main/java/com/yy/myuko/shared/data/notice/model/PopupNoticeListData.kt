package com.yy.myuko.shared.data.notice.model

import kotlinx.serialization.Serializable

/** 弹窗公告列表；firstOpen 表示本次是否首次打开。 */
@Serializable
data class PopupNoticeListData(
    val firstOpen: Boolean = false,
    val notices: List<PopupNoticeInfo> = emptyList(),
)

/** 一条弹窗公告；isTop 为 1 表示置顶，pushFrequency 2 = 每次打开，3 = 每天一次，其余 = 变更时。 */
@Serializable
data class PopupNoticeInfo(
    val id: String = "",
    val title: String = "",
    val content: String = "",
    val contentType: String = "",
    val isTop: Int = 0,
    val sortOrder: Int = 0,
    val version: Int = 0,
    val noticeTime: Long = 0,
    val read: Boolean = false,
    val pushFrequency: Int = 0,
)
