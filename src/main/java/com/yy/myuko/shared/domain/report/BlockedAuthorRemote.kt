/*
 * Server calls that read, add and remove blocked authors, each returning a DomainError on failure.
 */
package com.yy.myuko.shared.domain.report

import arrow.core.Either
import com.yy.myuko.business.base.error.DomainError

/** 服务端保存的拉黑作者名单。实现在 data 层。 */
interface BlockedAuthorRemote {
    suspend fun fetchBlocked(): Either<DomainError, List<RemoteBlockedAuthor>>

    suspend fun block(authorId: String): Either<DomainError, Unit>

    suspend fun unblock(authorId: String): Either<DomainError, Unit>
}
