/*
 * Serializable wire models for the message-center operations: session lists, message pages with
 * their session context, the unread count, acks and the subscription feed. Every field has a
 * default, so missing keys decode to empty strings, zeros, false or empty lists. A message keeps
 * its payload as a raw JsonObject, which is decoded later according to its type.
 */
package com.yy.myuko.shared.data.notification.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/** 消息中心的一个会话概览；lastMessageSource 为 SELF / PEER / SYSTEM，其余视为未指定。 */
@Serializable
data class SessionOverviewApi(
    val sessionId: String = "",
    val category: String = "",
    val sessionName: String = "",
    val avatar: String = "",
    val unreadCount: Long = 0,
    val lastMessageContent: String = "",
    val lastMessageTime: Long = 0,
    val lastMessageSource: String = "",
)

/** msg.sessions：固定面板与动态会话两份列表。 */
@Serializable
data class SessionsApiData(
    val grid: List<SessionOverviewApi> = emptyList(),
    val dynamic: List<SessionOverviewApi> = emptyList(),
)

@Serializable
data class ParticipantApi(
    val userId: String = "",
    val nickname: String = "",
    val avatar: String = "",
)

@Serializable
data class SessionContextApi(
    val sessionId: String = "",
    val sessionType: String = "",
    val sessionName: String = "",
    val participants: List<ParticipantApi> = emptyList(),
)

/** 一条消息；[payload] 的形状由 [type] 决定（reply、like、system、subscription、social_pm、feedback_message、feedback_thread）。 */
@Serializable
data class MessageApi(
    val id: String = "",
    val type: String = "",
    val isRead: Boolean = false,
    val createdAt: Long = 0,
    val payload: JsonObject = JsonObject(emptyMap()),
)

/** msg.messages：会话上下文与一页消息。 */
@Serializable
data class MessageListApiData(
    val context: SessionContextApi = SessionContextApi(),
    val messages: List<MessageApi> = emptyList(),
    val totalCount: Long = 0,
    val totalPages: Int = 0,
)

/**
 * Answer of msg.unreadCount; only count is read by the repository.
 */
@Serializable
data class UnreadCountApiData(val count: Long = 0)

/**
 * success defaults to true, so an ack body without that field counts as success in the repository.
 */
@Serializable
data class NotificationAckApiData(val success: Boolean = true, val message: String = "")

@Serializable
data class SubscriptionFeedItemApi(
    val videoId: String = "",
    val title: String = "",
    val cover: String = "",
    val episodeFrom: Int = 0,
    val episodeTo: Int = 0,
    val totalEpisode: Int = 0,
    val isFinished: Boolean = false,
    val isRead: Boolean = false,
    val lineId: String = "",
    val effectiveLineId: String = "",
    val lineFellBack: Boolean = false,
    val updatedAt: Long = 0,
)

@Serializable
data class SubscriptionFeedGroupApi(
    val date: String = "",
    val items: List<SubscriptionFeedItemApi> = emptyList(),
)

/** msg.subscriptionFeed：按日期分组的一页追更动态。 */
@Serializable
data class SubscriptionFeedApiData(
    val groups: List<SubscriptionFeedGroupApi> = emptyList(),
    val totalCount: Long = 0,
    val totalPages: Int = 0,
)
