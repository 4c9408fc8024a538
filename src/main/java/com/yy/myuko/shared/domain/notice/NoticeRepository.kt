/*
 * Declares the notice fetch and read-report operations, each failing with a DomainError.
 */
package com.yy.myuko.shared.domain.notice

import arrow.core.Either
import com.yy.myuko.business.base.error.DomainError
import com.yy.myuko.shared.domain.notice.model.NoticeListResult
import com.yy.myuko.shared.domain.notice.model.PopupNoticeList

/** 平台公告与弹窗公告。实现在 data 层。 */
interface NoticeRepository {
    /**
     * NoticeListUseCase turns a null notice list in this result into an empty list.
     */
    suspend fun getNotices(): Either<DomainError, NoticeListResult>

    /**
     * GetPopupNoticesUseCase hands this list to SelectPopupNoticesUseCase to build the popup plan.
     */
    suspend fun getPopupNotices(): Either<DomainError, PopupNoticeList>

    /** 把这些弹窗公告上报为已读。 */
    suspend fun reportPopupNoticesRead(noticeIds: List<String>): Either<DomainError, Unit>
}
