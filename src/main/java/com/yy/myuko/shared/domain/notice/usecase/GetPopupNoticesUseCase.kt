/*
 * Fetches popup notices and hands them to SelectPopupNoticesUseCase, which builds the plan:
 * notices to show, notices to report and the watermark to seed.
 */
package com.yy.myuko.shared.domain.notice.usecase

import arrow.core.Either
import com.yy.myuko.business.base.error.toGenericError
import com.yy.myuko.shared.domain.notice.NoticeRepository
import com.yy.myuko.shared.domain.notice.error.NoticeListError
import com.yy.myuko.shared.domain.notice.model.PopupNoticePlan

/** 拉取弹窗公告并按本地历史选出本次的弹窗计划。 */
class GetPopupNoticesUseCase(
    private val repository: NoticeRepository,
    private val selectPopupNotices: SelectPopupNoticesUseCase,
) {
    /**
     * Repository errors become NoticeListError.Generic through the generic conversion, and
     * selection runs only on success.
     */
    suspend operator fun invoke(): Either<NoticeListError, PopupNoticePlan> =
        repository.getPopupNotices()
            .mapLeft { NoticeListError.Generic(it.toGenericError()) }
            .map { selectPopupNotices(it) }
}
