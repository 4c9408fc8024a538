/*
 * Forwards notice calls to NoticeApi and maps each successful payload to its domain model. Errors
 * are passed on unchanged.
 */
package com.yy.myuko.shared.data.notice

import arrow.core.Either
import com.yy.myuko.business.base.error.DomainError
import com.yy.myuko.shared.data.notice.api.NoticeApi
import com.yy.myuko.shared.data.notice.mapper.toDomain
import com.yy.myuko.shared.domain.notice.NoticeRepository
import com.yy.myuko.shared.domain.notice.model.NoticeListResult
import com.yy.myuko.shared.domain.notice.model.PopupNoticeList

/** [NoticeRepository] 的实现：直接走 [NoticeApi]。 */
class NoticeRepositoryImpl(
    private val api: NoticeApi,
) : NoticeRepository {
    override suspend fun getNotices(): Either<DomainError, NoticeListResult> =
        api.getNotices().map { it.toDomain() }

    override suspend fun getPopupNotices(): Either<DomainError, PopupNoticeList> =
        api.getPopupNotices().map { it.toDomain() }

    /** 空列表不发请求。 */
    override suspend fun reportPopupNoticesRead(noticeIds: List<String>): Either<DomainError, Unit> {
        if (noticeIds.isEmpty()) return Either.Right(Unit)
        // The read payload is discarded, so a Right here only means the call succeeded.
        return api.markPopupNoticesRead(noticeIds).map { }
    }
}
