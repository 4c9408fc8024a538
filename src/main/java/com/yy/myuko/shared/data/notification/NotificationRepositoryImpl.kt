package com.yy.myuko.shared.data.notification

import arrow.core.Either
import arrow.core.flatMap
import arrow.core.left
import arrow.core.right
import com.yy.myuko.business.base.error.DomainError
import com.yy.myuko.shared.data.cache.RawResponseCache
import com.yy.myuko.shared.data.notification.api.NotificationApi
import com.yy.myuko.shared.data.notification.model.ActorApi
import com.yy.myuko.shared.data.notification.model.CommentRefApi
import com.yy.myuko.shared.data.notification.model.MessageApi
import com.yy.myuko.shared.data.notification.model.MessageListApiData
import com.yy.myuko.shared.data.notification.model.NoticePayloadApi
import com.yy.myuko.shared.data.notification.model.NotificationAckApiData
import com.yy.myuko.shared.data.notification.model.RichTextApi
import com.yy.myuko.shared.data.notification.model.RouteActionApi
import com.yy.myuko.shared.data.notification.model.SessionOverviewApi
import com.yy.myuko.shared.data.notification.model.SessionsApiData
import com.yy.myuko.shared.data.notification.model.SubscriptionFeedApiData
import com.yy.myuko.shared.data.notification.model.VideoRefApi
import com.yy.myuko.shared.domain.notification.NotificationRepository
import com.yy.myuko.shared.domain.notification.model.Actor
import com.yy.myuko.shared.domain.notification.model.CommentRef
import com.yy.myuko.shared.domain.notification.model.FeedbackTag
import com.yy.myuko.shared.domain.notification.model.MessageListResult
import com.yy.myuko.shared.domain.notification.model.MsgCenterData
import com.yy.myuko.shared.domain.notification.model.Notice
import com.yy.myuko.shared.domain.notification.model.NoticeAction
import com.yy.myuko.shared.domain.notification.model.NoticePayload
import com.yy.myuko.shared.domain.notification.model.NoticeType
import com.yy.myuko.shared.domain.notification.model.Participant
import com.yy.myuko.shared.domain.notification.model.ReplyStatus
import com.yy.myuko.shared.domain.notification.model.RichText
import com.yy.myuko.shared.domain.notification.model.RichTextSegment
import com.yy.myuko.shared.domain.notification.model.SessionContext
import com.yy.myuko.shared.domain.notification.model.SessionLastMessageSource
import com.yy.myuko.shared.domain.notification.model.SessionOverview
import com.yy.myuko.shared.domain.notification.model.SubscriptionFeedGroup
import com.yy.myuko.shared.domain.notification.model.SubscriptionFeedItem
import com.yy.myuko.shared.domain.notification.model.SubscriptionFeedResult
import com.yy.myuko.shared.domain.notification.model.UpdateInfo
import com.yy.myuko.shared.domain.notification.model.VideoBrief
import com.yy.myuko.shared.domain.notification.model.VideoRef
import kotlinx.serialization.json.Json

/**
 * 消息中心仓库：经 [NotificationApi] 取数，会话列表、回复/赞/系统消息页与追更动态页按账号 owner
 * 存进 [rawCache]，供离线首屏读取；没有 owner（未登录）时不读写缓存。
 */
class NotificationRepositoryImpl(
    private val api: NotificationApi,
    private val rawCache: RawResponseCache,
    private val cacheKeyProvider: () -> String?,
) : NotificationRepository {

    /**
     * The write sits inside map, so it runs only on success. The owner is read after the call
     * returns, and the unmapped wire form is what gets stored.
     */
    override suspend fun getSessions(): Either<DomainError, MsgCenterData> =
        api.getSessions().map { data ->
            cacheKeyProvider()?.let { rawCache.write(sessionsKey(it), SessionsApiData.serializer(), data) }
            data.toDomain()
        }

    override suspend fun getCachedSessions(): MsgCenterData? {
        // Without an owner there is no lookup at all, and the answer is null, the same as a miss.
        val owner = cacheKeyProvider() ?: return null
        return rawCache.read(sessionsKey(owner), SessionsApiData.serializer())?.toDomain()
    }

    /**
     * Only pages of the reply, like and system sessions are written. For example, page 2 of
     * "reply" is stored under messagesKey(owner, "reply", 2), while any other sessionId is fetched
     * and mapped but never stored.
     */
    override suspend fun getMessages(
        sessionId: String,
        page: Int,
        pageSize: Int,
    ): Either<DomainError, MessageListResult<NoticePayload>> =
        api.getMessages(sessionId, page, pageSize).map { data ->
            val owner = cacheKeyProvider()
            if (owner != null && sessionId in CACHED_MESSAGE_SESSIONS) {
                rawCache.write(messagesKey(owner, sessionId, page), MessageListApiData.serializer(), data)
            }
            data.toDomain()
        }

    /**
     * The unread count and the mark-read calls never touch the cache.
     */
    override suspend fun getUnreadCount(): Either<DomainError, Long> =
        api.getUnreadCount().map { it.count }

    override suspend fun markSessionRead(sessionId: String): Either<DomainError, Unit> =
        api.markSessionRead(sessionId).toUnit()

    /**
     * Each page is stored under its own key, so page 1 and page 2 do not overwrite each other.
     */
    override suspend fun getSubscriptionFeed(page: Int, pageSize: Int): Either<DomainError, SubscriptionFeedResult> =
        api.getSubscriptionFeed(page, pageSize).map { data ->
            cacheKeyProvider()?.let { rawCache.write(subscriptionFeedKey(it, page), SubscriptionFeedApiData.serializer(), data) }
            data.toDomain()
        }

    /**
     * Reads back only the page asked for. It gives null when there is no owner or nothing is
     * stored for that page.
     */
    override suspend fun getCachedSubscriptionFeed(page: Int): SubscriptionFeedResult? {
        val owner = cacheKeyProvider() ?: return null
        return rawCache.read(subscriptionFeedKey(owner, page), SubscriptionFeedApiData.serializer())?.toDomain()
    }

    override suspend fun markSubscriptionFeedRead(): Either<DomainError, Unit> =
        api.markSubscriptionFeedRead().toUnit()

    /**
     * A Left from the API passes through flatMap unchanged. A Right ack with success false becomes
     * DomainError.Network.Http with code 400 and the server's message; for example, success=false
     * with message "busy" gives a Left of Http(400, "busy").
     */
    private fun Either<DomainError, NotificationAckApiData>.toUnit(): Either<DomainError, Unit> = flatMap {
        if (it.success) Unit.right() else DomainError.Network.Http(400, it.message).left()
    }
}

/**
 * Each page of each session gets its own key; session "reply", page 2 becomes
 * "messages:reply:2" before owner scoping.
 */
internal fun messagesKey(ownerKey: String, session: String, page: Int): String =
    RawResponseCache.ownerKey(ownerKey, "messages:$session:$page")

/**
 * Before owner scoping, page 3 becomes "subscription_feed:3".
 */
internal fun subscriptionFeedKey(ownerKey: String, page: Int): String =
    RawResponseCache.ownerKey(ownerKey, "subscription_feed:$page")

/**
 * There is one key per owner and no page part, so each successful getSessions replaces the stored
 * list.
 */
internal fun sessionsKey(ownerKey: String): String = RawResponseCache.ownerKey(ownerKey, "msg_sessions")

/**
 * These are the session ids whose message pages getMessages stores. The match is exact, so case
 * matters.
 */
internal val CACHED_MESSAGE_SESSIONS: Set<String> = setOf("reply", "like", "system")

/**
 * Unknown keys are ignored, so extra fields in a payload do not make decoding fail and turn the
 * notice into Unknown.
 */
private val payloadJson = Json { ignoreUnknownKeys = true }

internal fun SessionsApiData.toDomain(): MsgCenterData =
    MsgCenterData(grid = grid.map { it.toDomain() }, dynamic = dynamic.map { it.toDomain() })

/**
 * lastMessageSource is uppercased and matched against the enum entry names. For example, "peer"
 * picks an entry named PEER if one exists, and an empty or unmatched value falls back to
 * UNSPECIFIED.
 */
internal fun SessionOverviewApi.toDomain(): SessionOverview = SessionOverview(
    sessionId = sessionId,
    category = category,
    sessionName = sessionName,
    avatar = avatar,
    unreadCount = unreadCount,
    lastMessageContent = lastMessageContent,
    lastMessageTime = lastMessageTime,
    lastMessageSource = SessionLastMessageSource.entries.firstOrNull { it.name == lastMessageSource.uppercase() }
        ?: SessionLastMessageSource.UNSPECIFIED,
)

/**
 * Copies the session context and maps each message; totalCount and totalPages pass through as
 * given.
 */
internal fun MessageListApiData.toDomain(): MessageListResult<NoticePayload> = MessageListResult(
    context = SessionContext(
        sessionId = context.sessionId,
        sessionType = context.sessionType,
        sessionName = context.sessionName,
        participants = context.participants.map { Participant(it.userId, it.nickname, it.avatar) },
    ),
    messages = messages.map { it.toDomain() },
    totalCount = totalCount,
    totalPages = totalPages,
)

/** 按 type 解出 payload；不认识的类型或解不开的 payload 记为 Unknown。 */
internal fun MessageApi.toDomain(): Notice<NoticePayload> {
    // The property type is read here, before the local val of the same name exists; from the next
    // statement on, type means the mapped NoticeType. The match is case-insensitive, and both
    // "subscription" and "subscribe" give Subscription.
    val type = when (type.lowercase()) {
        "subscription", "subscribe" -> NoticeType.Subscription
        "like" -> NoticeType.Like
        "reply" -> NoticeType.Reply
        "system" -> NoticeType.System
        "social_pm" -> NoticeType.SocialPm
        "feedback_message" -> NoticeType.FeedbackMessage
        "feedback_thread" -> NoticeType.FeedbackThread
        else -> NoticeType.Unknown
    }
    // Any exception while decoding, such as a payload whose shape does not fit the serializer for
    // its type, is caught and gives NoticePayloadApi.Unknown instead of failing the whole page.
    val api: NoticePayloadApi = runCatching {
        when (type) {
            NoticeType.Subscription -> payloadJson.decodeFromJsonElement(NoticePayloadApi.Subscription.serializer(), payload)
            NoticeType.Like -> payloadJson.decodeFromJsonElement(NoticePayloadApi.Like.serializer(), payload)
            NoticeType.Reply -> payloadJson.decodeFromJsonElement(NoticePayloadApi.Reply.serializer(), payload)
            NoticeType.System -> payloadJson.decodeFromJsonElement(NoticePayloadApi.System.serializer(), payload)
            NoticeType.SocialPm -> payloadJson.decodeFromJsonElement(NoticePayloadApi.SocialPm.serializer(), payload)
            NoticeType.FeedbackMessage -> payloadJson.decodeFromJsonElement(NoticePayloadApi.FeedbackMessage.serializer(), payload)
            NoticeType.FeedbackThread -> payloadJson.decodeFromJsonElement(NoticePayloadApi.FeedbackThread.serializer(), payload)
            NoticeType.Unknown -> NoticePayloadApi.Unknown
        }
    }.getOrDefault(NoticePayloadApi.Unknown)
    // If the payload came out Unknown, the type is forced to Unknown too. So a "like" message with
    // an undecodable payload reports type Unknown with an Unknown payload, and type and payload
    // never disagree.
    return Notice(
        id = id,
        type = if (api == NoticePayloadApi.Unknown) NoticeType.Unknown else type,
        isRead = isRead,
        createdAt = createdAt,
        payload = api.toDomain(),
    )
}

/**
 * Like and Reply share the same fields and mapping. replyComment is optional and stays null when
 * absent, while myComment and video are always mapped.
 */
internal fun NoticePayloadApi.toDomain(): NoticePayload = when (this) {
    is NoticePayloadApi.Subscription -> NoticePayload.Subscription(
        VideoBrief(video.id, video.title, video.cover),
        UpdateInfo(update.type, update.episodeNumber, update.totalEpisodes),
    )
    is NoticePayloadApi.Like -> NoticePayload.Like(actors.map { it.toDomain() }, totalActors, replyComment?.toDomain(), myComment.toDomain(), video.toDomain())
    is NoticePayloadApi.Reply -> NoticePayload.Reply(actors.map { it.toDomain() }, totalActors, replyComment?.toDomain(), myComment.toDomain(), video.toDomain())
    is NoticePayloadApi.System -> NoticePayload.System(title, body.toDomain(), action?.toDomain())
    is NoticePayloadApi.SocialPm -> NoticePayload.SocialPm(senderId, body)
    is NoticePayloadApi.FeedbackMessage -> NoticePayload.FeedbackMessage(senderId, body, tag?.let { FeedbackTag(it.label, it.type) })
    is NoticePayloadApi.FeedbackThread -> NoticePayload.FeedbackThread(
        type, typeLabel, myExcerpt, submittedAt, ReplyStatus(replyStatus.replied, replyStatus.label), status,
    )
    NoticePayloadApi.Unknown -> NoticePayload.Unknown
}

/**
 * These are field-by-field copies into the domain types, in constructor order.
 */
private fun ActorApi.toDomain() = Actor(id, name, avatar, isVip, avatarFrame)

private fun CommentRefApi.toDomain() = CommentRef(id, text, isDeleted, isLiked)

private fun VideoRefApi.toDomain() = VideoRef(id, title, episodeLabel, cover, isAvailable)

private fun RouteActionApi.toDomain() = NoticeAction(route, params)

/** 带 action 的片段是链接，其余为纯文本。 */
private fun RichTextApi.toDomain() = RichText(
    segments.map { s -> s.action?.let { RichTextSegment.Link(s.text, it.toDomain()) } ?: RichTextSegment.Plain(s.text) },
)

/**
 * Keeps the order of the groups and of the items within each group, and copies every item field
 * unchanged.
 */
internal fun SubscriptionFeedApiData.toDomain(): SubscriptionFeedResult = SubscriptionFeedResult(
    groups = groups.map { g ->
        SubscriptionFeedGroup(
            date = g.date,
            items = g.items.map {
                SubscriptionFeedItem(
                    videoId = it.videoId,
                    title = it.title,
                    cover = it.cover,
                    episodeFrom = it.episodeFrom,
                    episodeTo = it.episodeTo,
                    totalEpisode = it.totalEpisode,
                    isFinished = it.isFinished,
                    isRead = it.isRead,
                    lineId = it.lineId,
                    effectiveLineId = it.effectiveLineId,
                    lineFellBack = it.lineFellBack,
                    updatedAt = it.updatedAt,
                )
            },
        )
    },
    totalCount = totalCount,
    totalPages = totalPages,
)
