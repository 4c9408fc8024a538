/*
 * Talks to the block-list endpoints. fetchBlocked decodes the list and maps each item field by
 * field to a RemoteBlockedAuthor. block and unblock share ack, which sends only the author id
 * under userId and discards the answer body.
 */
package com.yy.myuko.shared.data.report

import arrow.core.Either
import com.yy.myuko.business.base.error.DomainError
import com.yy.myuko.business.base.rdic.RdicSessionAuthority
import com.yy.myuko.business.base.rdic.invokeSemantic
import com.yy.myuko.component.ktor.addressing.rdic.SemanticInvoker
import com.yy.myuko.shared.domain.report.BlockedAuthorRemote
import com.yy.myuko.shared.domain.report.RemoteBlockedAuthor
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Missing fields decode to empty strings and a blockedAt of 0.
 */
@Serializable
internal data class BlockedAuthorApiItem(
    val userId: String = "",
    val nickname: String = "",
    val avatar: String = "",
    val blockedAt: Long = 0,
)

@Serializable
internal data class BlockedAuthorListApiData(val items: List<BlockedAuthorApiItem> = emptyList())

/**
 * success defaults to true when absent. ack ignores it either way, so a body with success false
 * still gives Right(Unit).
 */
@Serializable
internal data class BlockedAuthorAckApiData(val success: Boolean = true)

/** 拉黑名单 API（需登录）。 */
class BlockedAuthorRemoteApi(
    private val semanticInvoker: SemanticInvoker? = null,
    private val session: RdicSessionAuthority? = null,
) : BlockedAuthorRemote {
    /**
     * Items keep the order in which the server sends them.
     */
    override suspend fun fetchBlocked(): Either<DomainError, List<RemoteBlockedAuthor>> =
        semanticInvoker.invokeSemantic("user.blockList", "{}", BlockedAuthorListApiData.serializer(), session)
            .map { data -> data.items.map { RemoteBlockedAuthor(it.userId, it.nickname, it.avatar, it.blockedAt) } }

    override suspend fun block(authorId: String): Either<DomainError, Unit> = ack("user.block", authorId)

    override suspend fun unblock(authorId: String): Either<DomainError, Unit> = ack("user.unblock", authorId)

    private suspend fun ack(op: String, authorId: String): Either<DomainError, Unit> =
        semanticInvoker.invokeSemantic(
            op,
            buildJsonObject { put("userId", authorId) }.toString(),
            BlockedAuthorAckApiData.serializer(),
            session,
        ).map { }
}
