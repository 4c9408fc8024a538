/*
 * Reports popup notices as read to the server and records each successful report in the optional
 * history store.
 */
package com.yy.myuko.shared.domain.notice.usecase

import com.yy.myuko.shared.domain.notice.NoticeRepository
import com.yy.myuko.shared.domain.notice.PopupNoticeHistoryStore
import com.yy.myuko.shared.domain.notice.model.PopupNotice

/**
 * 把公告上报为已读；当前版本已上报过的跳过，上报成功后记下已上报版本。没有本地历史时每次都上报。
 */
class ReportPopupNoticesReadUseCase(
    private val repository: NoticeRepository,
    private val historyStore: PopupNoticeHistoryStore?,
) {
    suspend operator fun invoke(notices: List<PopupNotice>) {
        val reported = historyStore?.reportedReadVersions(notices.map { it.id }).orEmpty()
        // Sends a notice only when its version is above the last reported one, with a missing
        // entry counting as 0; e.g. reported 2 sends version 3 and skips version 2.
        val pending = notices.filter { (reported[it.id] ?: 0) < it.version }
        if (pending.isEmpty()) return
        // A failure records nothing, so those notices are sent again on the next call.
        repository.reportPopupNoticesRead(pending.map { it.id })
            .onRight { historyStore?.rememberReportedRead(pending) }
    }
}
