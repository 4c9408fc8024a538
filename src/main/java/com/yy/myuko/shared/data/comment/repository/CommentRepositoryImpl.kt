/*
 * Adapts the comment endpoints to the domain repository. Each method forwards to CommentApi or
 * InteractionApi. Most methods map a successful Either into domain types and leave any DomainError
 * untouched. List calls turn each CommentApiItem into a Comment and carry the page total and page
 * count into CommentPage. Like, unlike and liked-status calls all go through InteractionApi with
 * the same target type, and likeComment reads the liked status before it writes.
 */
package com.yy.myuko.shared.data.comment.repository

import arrow.core.Either
import arrow.core.raise.either
import com.yy.myuko.business.base.error.DomainError
import com.yy.myuko.shared.data.comment.api.CommentApi
import com.yy.myuko.shared.data.comment.mapper.toDomain
import com.yy.myuko.shared.data.comment.model.CommentApiItem
import com.yy.myuko.shared.data.comment.model.CommentListRequest
import com.yy.myuko.shared.data.comment.model.CommentRepliesRequest
import com.yy.myuko.shared.data.comment.model.CommentReportRequest
import com.yy.myuko.shared.data.interaction.api.InteractionApi
import com.yy.myuko.shared.data.report.model.toDomain
import com.yy.myuko.shared.domain.comment.repository.CommentLikeResult
import com.yy.myuko.shared.domain.comment.repository.CommentPage
import com.yy.myuko.shared.domain.comment.repository.CommentRepository
import com.yy.myuko.shared.domain.comment.repository.CommentSortType
import com.yy.myuko.shared.domain.report.ContentReportResult
import com.yy.myuko.shared.presentation.screen.episode.domain.Comment
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * [CommentRepository] over [CommentApi]; comment likes go through [InteractionApi] with target
 * type [COMMENT_TARGET_TYPE]. [cacheOwnerKey] gives the account the data belongs to (null when signed out).
 */
class CommentRepositoryImpl(
    private val commentApi: CommentApi,
    private val interactionApi: InteractionApi,
    private val cacheOwnerKey: () -> String?,
) : CommentRepository {
    /**
     * Sends the sort as its apiValue and keeps the comments in the order the server returns them,
     * with total and pages taken from pageinfo.
     */
    override suspend fun getComments(
        videoId: String,
        episodeNum: Int,
        pageIndex: Int,
        pageSize: Int,
        sortBy: CommentSortType,
    ): Either<DomainError, CommentPage> =
        commentApi.list(CommentListRequest(videoId, episodeNum, pageIndex, pageSize, sortBy.apiValue)).map { data ->
            CommentPage(data.comments.map(CommentApiItem::toDomain), data.pageinfo.total, data.pageinfo.pages)
        }

    /**
     * Same mapping as getComments, applied to the replies under rootId.
     */
    override suspend fun getReplies(
        rootId: String,
        pageIndex: Int,
        pageSize: Int,
        sortBy: CommentSortType,
    ): Either<DomainError, CommentPage> =
        commentApi.replies(CommentRepliesRequest(rootId, pageIndex, pageSize, sortBy.apiValue)).map { data ->
            CommentPage(data.replies.map(CommentApiItem::toDomain), data.pageinfo.total, data.pageinfo.pages)
        }

    /**
     * The optional ids are passed through exactly as given, and the returned Comment is built from
     * the server's copy of the new comment.
     */
    override suspend fun createComment(
        videoId: String,
        episodeNum: Int,
        content: String,
        parentId: String?,
        rootId: String?,
        replyToUserId: String?,
        replyToCommentId: String?,
    ): Either<DomainError, Comment> =
        commentApi.create(videoId, episodeNum, content, parentId, rootId, replyToUserId, replyToCommentId)
            .map { it.comment.toDomain() }

    /**
     * The response body is dropped, so callers see only success or the error.
     */
    override suspend fun deleteComment(commentId: String): Either<DomainError, Unit> =
        commentApi.delete(commentId).map { }

    /**
     * Works as a toggle: it reads the current liked state first, then sends unlike when the
     * comment is already liked and like otherwise.
     */
    override suspend fun likeComment(commentId: String): Either<DomainError, CommentLikeResult> = either {
        // If the status read fails, bind short-circuits and no write is sent.
        val liked = getCommentLikedStatus(commentId).bind()
        operate(commentId, if (liked) ACTION_UNLIKE else ACTION_LIKE).bind()
    }

    /**
     * Sends unlike whatever the current state is.
     */
    override suspend fun dislikeComment(commentId: String): Either<DomainError, CommentLikeResult> =
        operate(commentId, ACTION_UNLIKE)

    /**
     * A comment missing from statusMap, or mapped to false, counts as not liked.
     */
    override suspend fun getCommentLikedStatus(commentId: String): Either<DomainError, Boolean> =
        interactionApi.likedStatus(listOf(commentId), COMMENT_TARGET_TYPE).map { it.statusMap[commentId] == true }

    override suspend fun reportComment(
        commentId: String,
        reasonType: String,
        reasonDetail: String,
        blockAuthor: Boolean?,
    ): Either<DomainError, ContentReportResult> =
        commentApi.report(CommentReportRequest(commentId, reasonType, reasonDetail, blockAuthor)).map { it.toDomain() }

    /**
     * The current account's comments, mapped one by one in the server's order.
     */
    override suspend fun getMyComments(): Either<DomainError, List<Comment>> =
        commentApi.mine().map { data -> data.comments.map(CommentApiItem::toDomain) }

    /**
     * A failed config call reports comments as enabled, so an error never switches commenting off.
     */
    override suspend fun isCommentEnabled(): Boolean =
        commentApi.config().fold({ true }, { it.enabled })

    /**
     * Shared by like and unlike, and builds the result from a loosely typed JSON body.
     */
    private suspend fun operate(commentId: String, actionType: Int): Either<DomainError, CommentLikeResult> =
        interactionApi.operate(commentId, COMMENT_TARGET_TYPE, actionType).map { body ->
            val liked = body["liked"]?.jsonPrimitive?.booleanOrNull ?: (actionType == ACTION_LIKE)
            // When the body has no boolean "liked", the requested action decides the value, and
            // likeCount falls back to 0. Example: unlike with body {} gives (0, 0), and like with
            // {"likeCount":5} gives (1, 5).
            CommentLikeResult(if (liked) 1 else 0, body["likeCount"]?.jsonPrimitive?.longOrNull ?: 0L)
        }

    /**
     * Action codes passed to InteractionApi.operate; the same target type is used for like, unlike
     * and status calls.
     */
    private companion object {
        const val COMMENT_TARGET_TYPE = 3
        const val ACTION_LIKE = 1
        const val ACTION_UNLIKE = 2
    }
}
