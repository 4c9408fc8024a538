package com.yy.myuko.shared.domain.notice.model

/** 已展示弹窗公告的水位线：公告时间 + 公告 id。 */
data class PopupNoticeWatermark(
    val noticeTime: Long,
    val noticeId: String,
)
