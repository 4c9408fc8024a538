package com.yy.myuko.shared.domain.notice.model

/** 本次弹窗计划：自动弹出的、可再次打开的公告，以及要写入的下一条水位线。 */
data class PopupNoticePlan(
    val automatic: List<PopupNotice>,
    val reopenable: List<PopupNotice>,
    val nextWatermark: PopupNoticeWatermark?,
)
