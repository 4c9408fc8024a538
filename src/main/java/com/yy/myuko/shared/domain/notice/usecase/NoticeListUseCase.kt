/*
 * Wraps the notice fetch, turning a DomainError into a NoticeListError and a missing list into an
 * empty one.
 */
package com.yy.myuko.shared.domain.notice.usecase

import arrow.core.Either
import com.yy.myuko.business.base.error.toGenericError
import com.yy.myuko.shared.domain.notice.NoticeRepository
import com.yy.myuko.shared.domain.notice.error.NoticeListError
import com.yy.myuko.shared.domain.notice.model.Notice

/** 平台公告列表；接口没给列表时为空列表。 */
class NoticeListUseCase(
    private val repository: NoticeRepository,
) {
    /**
     * After this mapping, callers cannot tell a null list from an empty one.
     */
    suspend fun execute(): Either<NoticeListError, List<Notice>> =
        repository.getNotices()
            .mapLeft { NoticeListError.Generic(it.toGenericError()) }
            .map { it.notices.orEmpty() }
}
