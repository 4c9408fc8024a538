/*
 * Thin use cases over NotificationRepository. Each call forwards to one repository method and
 * turns a DomainError into a NotificationError. The cached() methods read local copies and return
 * null on a miss, with no error mapping. No use case here falls back to the cache by itself;
 * callers choose between the network call and cached().
 */
package com.yy.myuko.shared.domain.notification.usecase

import arrow.core.Either
import com.yy.myuko.shared.domain.notification.NotificationRepository
import com.yy.myuko.shared.domain.notification.error.NotificationError
import com.yy.myuko.shared.domain.notification.error.toNotificationError
import com.yy.myuko.shared.domain.notification.model.MessageListResult
import com.yy.myuko.shared.domain.notification.model.MsgCenterData
import com.yy.myuko.shared.domain.notification.model.NoticePayload
import com.yy.myuko.shared.domain.notification.model.SubscriptionFeedResult

/** 消息中心的会话列表。 */
class GetSessionsUseCase(private val repository: NotificationRepository) {
    /**
     * Network only: a failure comes back as an error, and the caller decides whether to read
     * cached().
     */
    suspend fun execute(): Either<NotificationError, MsgCenterData> =
        repository.getSessions().mapLeft { it.toNotificationError() }

    /** The session list last stored on the device, null when there is none. */
    suspend fun cached(): MsgCenterData? = repository.getCachedSessions()
}

/** 某会话的消息。 */
class GetMessagesUseCase(private val repository: NotificationRepository) {
    /**
     * Pages start at 1, and the defaults ask for the first page of 20 messages.
     */
    suspend operator fun invoke(
        sessionId: String,
        page: Int = 1,
        pageSize: Int = 20,
    ): Either<NotificationError, MessageListResult<NoticePayload>> =
        repository.getMessages(sessionId, page, pageSize).mapLeft { it.toNotificationError() }
}

/** 全部未读数。 */
class GetUnreadCountUseCase(private val repository: NotificationRepository) {
    /**
     * Returns the repository's count unchanged when the call succeeds.
     */
    suspend operator fun invoke(): Either<NotificationError, Long> =
        repository.getUnreadCount().mapLeft { it.toNotificationError() }
}

/** 把会话标为已读。 */
class MarkReadUseCase(private val repository: NotificationRepository) {
    /**
     * Marks one session by id; success carries no data.
     */
    suspend fun markSession(sessionId: String): Either<NotificationError, Unit> =
        repository.markSessionRead(sessionId).mapLeft { it.toNotificationError() }
}

/** 追更动态。 */
class GetSubscriptionFeedUseCase(private val repository: NotificationRepository) {
    /**
     * No default paging here, unlike GetMessagesUseCase, so the caller must pass page and
     * pageSize.
     */
    suspend operator fun invoke(page: Int, pageSize: Int): Either<NotificationError, SubscriptionFeedResult> =
        repository.getSubscriptionFeed(page, pageSize).mapLeft { it.toNotificationError() }

    /** 第 [page] 页的本地缓存，没有时为 null。 */
    suspend fun cached(page: Int): SubscriptionFeedResult? = repository.getCachedSubscriptionFeed(page)
}

/** 把追更动态标为已读。 */
class MarkSubscriptionFeedReadUseCase(private val repository: NotificationRepository) {
    /**
     * Takes no arguments, so it marks the whole feed read at once.
     */
    suspend operator fun invoke(): Either<NotificationError, Unit> =
        repository.markSubscriptionFeedRead().mapLeft { it.toNotificationError() }
}
