package com.yy.myuko.shared.domain.notice.model

import kotlinx.datetime.LocalDate

/** 本地弹窗公告历史：是否展示过首批、各公告已读版本、最近展示日期与水位线。 */
data class PopupNoticeHistory(
    val hasPresented: Boolean,
    val readVersionById: Map<String, Int>,
    val lastPresentedDateById: Map<String, LocalDate>,
    val watermark: PopupNoticeWatermark?,
)
