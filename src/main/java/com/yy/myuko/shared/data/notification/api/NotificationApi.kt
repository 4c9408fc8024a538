/*
 * Wraps the message-center operations as semantic calls through invokeSemantic. Each method names
 * an operation, passes its parameters as a JSON object string along with the serializer of the
 * answer type, and hands on the optional authSessionManager. Operations without parameters send
 * the literal "{}"; the others build the object with buildJsonObject, so values are JSON-escaped.
 * Answers come back as Either, and mapping and caching are left to NotificationRepositoryImpl.
 */
package com.yy.myuko.shared.data.notification.api

import arrow.core.Either
import com.yy.myuko.business.base.error.DomainError
import com.yy.myuko.business.base.rdic.RdicSessionAuthority
import com.yy.myuko.business.base.rdic.invokeSemantic
import com.yy.myuko.component.ktor.addressing.rdic.SemanticInvoker
import com.yy.myuko.shared.data.notification.model.MessageListApiData
import com.yy.myuko.shared.data.notification.model.NotificationAckApiData
import com.yy.myuko.shared.data.notification.model.SessionsApiData
import com.yy.myuko.shared.data.notification.model.SubscriptionFeedApiData
import com.yy.myuko.shared.data.notification.model.UnreadCountApiData
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** 消息中心 API（需登录）：会话、消息、未读数、已读与追更动态。 */
class NotificationApi(
    private val invoker: SemanticInvoker? = null,
    private val authSessionManager: RdicSessionAuthority? = null,
) {
    suspend fun getSessions(): Either<DomainError, SessionsApiData> =
        invoker.invokeSemantic("msg.sessions", "{}", SessionsApiData.serializer(), authSessionManager)

    /**
     * page and pageSize go out as JSON numbers, and the keys sessionId, page and pageSize are sent
     * exactly as written.
     */
    suspend fun getMessages(sessionId: String, page: Int, pageSize: Int): Either<DomainError, MessageListApiData> =
        invoker.invokeSemantic(
            "msg.messages",
            buildJsonObject {
                put("sessionId", sessionId)
                put("page", page)
                put("pageSize", pageSize)
            }.toString(),
            MessageListApiData.serializer(),
            authSessionManager,
        )

    suspend fun getUnreadCount(): Either<DomainError, UnreadCountApiData> =
        invoker.invokeSemantic("msg.unreadCount", "{}", UnreadCountApiData.serializer(), authSessionManager)

    /**
     * Answers an ack, which NotificationRepositoryImpl.toUnit turns into Unit or an error.
     */
    suspend fun markSessionRead(sessionId: String): Either<DomainError, NotificationAckApiData> =
        invoker.invokeSemantic(
            "msg.markRead",
            buildJsonObject { put("sessionId", sessionId) }.toString(),
            NotificationAckApiData.serializer(),
            authSessionManager,
        )

    /**
     * Same page and pageSize encoding as getMessages, without a session id.
     */
    suspend fun getSubscriptionFeed(page: Int, pageSize: Int): Either<DomainError, SubscriptionFeedApiData> =
        invoker.invokeSemantic(
            "msg.subscriptionFeed",
            buildJsonObject {
                put("page", page)
                put("pageSize", pageSize)
            }.toString(),
            SubscriptionFeedApiData.serializer(),
            authSessionManager,
        )

    suspend fun markSubscriptionFeedRead(): Either<DomainError, NotificationAckApiData> =
        invoker.invokeSemantic("msg.subscriptionFeedRead", "{}", NotificationAckApiData.serializer(), authSessionManager)
}
