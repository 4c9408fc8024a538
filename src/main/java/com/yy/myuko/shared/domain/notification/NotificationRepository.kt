package com.yy.myuko.shared.domain.notification

import arrow.core.Either
import com.yy.myuko.business.base.error.DomainError
import com.yy.myuko.shared.domain.notification.model.MessageListResult
import com.yy.myuko.shared.domain.notification.model.MsgCenterData
import com.yy.myuko.shared.domain.notification.model.NoticePayload
import com.yy.myuko.shared.domain.notification.model.SubscriptionFeedResult

/** 消息中心：会话、消息、未读数与追更动态。实现在 data 层。 */
interface NotificationRepository {
    suspend fun getSessions(): Either<DomainError, MsgCenterData>

    /** The session list last stored on the device, null when there is none. */
    suspend fun getCachedSessions(): MsgCenterData?

    /** 某会话的消息，页码从 1 开始。 */
    suspend fun getMessages(sessionId: String, page: Int, pageSize: Int): Either<DomainError, MessageListResult<NoticePayload>>

    suspend fun getUnreadCount(): Either<DomainError, Long>

    suspend fun markSessionRead(sessionId: String): Either<DomainError, Unit>

    /** 追更动态，页码从 1 开始。 */
    suspend fun getSubscriptionFeed(page: Int, pageSize: Int): Either<DomainError, SubscriptionFeedResult>

    /** 追更动态第 [page] 页的本地缓存，没有时为 null。 */
    suspend fun getCachedSubscriptionFeed(page: Int): SubscriptionFeedResult?

    suspend fun markSubscriptionFeedRead(): Either<DomainError, Unit>
}
