/*
 * Stores popup history locally; reads are keyed by notice id, while writes take the notices
 * themselves.
 */
package com.yy.myuko.shared.domain.notice

import com.yy.myuko.shared.domain.notice.model.PopupNotice
import com.yy.myuko.shared.domain.notice.model.PopupNoticeHistory
import com.yy.myuko.shared.domain.notice.model.PopupNoticeWatermark
import kotlinx.datetime.LocalDate

/** 弹窗公告本地历史（水位线、已读版本、展示日期、已上报版本）。 */
interface PopupNoticeHistoryStore {
    fun readHistory(noticeIds: Collection<String>): PopupNoticeHistory

    /**
     * RememberPopupNoticesUseCase passes the current popup date here after showing notices.
     */
    fun rememberPresented(notices: List<PopupNotice>, presentedDate: LocalDate)

    fun rememberReportedRead(notices: List<PopupNotice>)

    /**
     * ReportPopupNoticesReadUseCase counts an id missing from this map as version 0.
     */
    fun reportedReadVersions(noticeIds: Collection<String>): Map<String, Int>

    fun seedWatermark(watermark: PopupNoticeWatermark)
}
