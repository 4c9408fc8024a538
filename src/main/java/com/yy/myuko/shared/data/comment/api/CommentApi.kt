/*
 * Sends seven comment operations through the semantic invoker and returns the decoded response or
 * the DomainError as is. Parameters come either from serializable request classes encoded with
 * getRdicParamsJson or from JSON objects built in place. list, replies and config pass true as an
 * extra last argument and the other four do not, matching the class comment's note that guests may
 * read lists, replies and the switch.
 */
package com.yy.myuko.shared.data.comment.api

import arrow.core.Either
import com.yy.myuko.business.base.error.DomainError
import com.yy.myuko.business.base.rdic.getRdicParamsJson
import com.yy.myuko.business.base.rdic.invokeSemantic
import com.yy.myuko.component.ktor.addressing.rdic.SemanticInvoker
import com.yy.myuko.shared.data.auth.AuthSessionManager
import com.yy.myuko.shared.data.comment.model.CommentConfigApiData
import com.yy.myuko.shared.data.comment.model.CommentIdRequest
import com.yy.myuko.shared.data.comment.model.CommentListApiData
import com.yy.myuko.shared.data.comment.model.CommentListRequest
import com.yy.myuko.shared.data.comment.model.CommentRepliesApiData
import com.yy.myuko.shared.data.comment.model.CommentRepliesRequest
import com.yy.myuko.shared.data.comment.model.CommentReportRequest
import com.yy.myuko.shared.data.comment.model.CreateCommentApiData
import com.yy.myuko.shared.data.report.model.ContentReportApiData
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** 评论 API：列表、楼中楼、发表、删除、举报、开关。列表、楼中楼与开关游客也可读。 */
class CommentApi(
    private val rdicInvoker: SemanticInvoker? = null,
    private val authSessionManager: AuthSessionManager? = null,
) {
    /**
     * The whole list query is encoded from CommentListRequest, so its fields decide the JSON keys.
     */
    suspend fun list(request: CommentListRequest): Either<DomainError, CommentListApiData> =
        rdicInvoker.invokeSemantic(
            "comment.list",
            getRdicParamsJson().encodeToString(CommentListRequest.serializer(), request),
            CommentListApiData.serializer(),
            authSessionManager,
            true,
        )

    /**
     * Replies use their own request and response types but the same call shape as list.
     */
    suspend fun replies(request: CommentRepliesRequest): Either<DomainError, CommentRepliesApiData> =
        rdicInvoker.invokeSemantic(
            "comment.replies",
            getRdicParamsJson().encodeToString(CommentRepliesRequest.serializer(), request),
            CommentRepliesApiData.serializer(),
            authSessionManager,
            true,
        )

    /** Blank optional ids are left out of the request. */
    suspend fun create(
        videoId: String,
        episodeNum: Int,
        content: String,
        parentId: String?,
        rootId: String?,
        replyToUserId: String?,
        replyToCommentId: String?,
    ): Either<DomainError, CreateCommentApiData> =
        rdicInvoker.invokeSemantic(
            "comment.create",
            buildJsonObject {
                // videoId, episodeNum and content are always sent, with episodeNum as a JSON
                // number.
                put("videoId", videoId)
                put("episodeNum", episodeNum)
                put("content", content)
                // Each optional id is dropped when null, empty or whitespace, so a top-level
                // comment sends just the three fixed keys, and a parentId of " " is never sent.
                parentId?.takeIf { it.isNotBlank() }?.let { put("parentId", it) }
                rootId?.takeIf { it.isNotBlank() }?.let { put("rootId", it) }
                replyToUserId?.takeIf { it.isNotBlank() }?.let { put("replyToUserId", it) }
                replyToCommentId?.takeIf { it.isNotBlank() }?.let { put("replyToCommentId", it) }
            }.toString(),
            CreateCommentApiData.serializer(),
            authSessionManager,
        )

    /**
     * The delete response is decoded as a bare JsonObject, so callers get no typed fields, only
     * success or error.
     */
    suspend fun delete(commentId: String): Either<DomainError, JsonObject> =
        rdicInvoker.invokeSemantic(
            "comment.delete",
            getRdicParamsJson().encodeToString(CommentIdRequest.serializer(), CommentIdRequest(commentId)),
            JsonObject.serializer(),
            authSessionManager,
        )

    /**
     * The report answer uses ContentReportApiData from the report package.
     */
    suspend fun report(request: CommentReportRequest): Either<DomainError, ContentReportApiData> =
        rdicInvoker.invokeSemantic(
            "comment.report",
            getRdicParamsJson().encodeToString(CommentReportRequest.serializer(), request),
            ContentReportApiData.serializer(),
            authSessionManager,
        )

    /** Comments of the signed-in user, newest first. */
    suspend fun mine(pageIndex: Int = 1, pageSize: Int = 50): Either<DomainError, CommentListApiData> =
        rdicInvoker.invokeSemantic(
            "comment.mine",
            buildJsonObject {
                // The defaults ask for the first page of 50.
                put("pageIndex", pageIndex)
                put("pageSize", pageSize)
            }.toString(),
            CommentListApiData.serializer(),
            authSessionManager,
        )

    /**
     * No parameters: the params string is the literal empty JSON object.
     */
    suspend fun config(): Either<DomainError, CommentConfigApiData> =
        rdicInvoker.invokeSemantic("comment.config", "{}", CommentConfigApiData.serializer(), authSessionManager, true)
}
