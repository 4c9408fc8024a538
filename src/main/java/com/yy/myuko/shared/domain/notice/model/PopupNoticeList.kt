package com.yy.myuko.shared.domain.notice.model

/** 弹窗公告列表：是否首次打开与公告。 */
data class PopupNoticeList(
    val firstOpen: Boolean,
    val notices: List<PopupNotice>,
)
