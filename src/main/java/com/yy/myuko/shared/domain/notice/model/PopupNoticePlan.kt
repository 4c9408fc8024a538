package com.yy.myuko.shared.domain.notice.model

/**
 * 本次弹窗计划：要弹出的公告、本地已读但服务端仍未读（需上报已读）的公告，以及要写入的水位线。
 */
data class PopupNoticePlan(
    val noticesToShow: List<PopupNotice>,
    val noticesToReport: List<PopupNotice>,
    val watermarkToSeed: PopupNoticeWatermark?,
)
