/*
 * Summarises one session for a list: its name, avatar, unread count, and the content, time and
 * source of its last message.
 */
package com.yy.myuko.shared.domain.notification.model

data class SessionOverview(
    val sessionId: String,
    /** 会话 category，如 "broadcast"。 */
    val category: String,
    val sessionName: String,
    val avatar: String,
    val unreadCount: Long,
    val lastMessageContent: String,
    val lastMessageTime: Long,
    val lastMessageSource: SessionLastMessageSource
) {
    companion object {
        /**
         * Builds a placeholder for the given id with category "broadcast", zero unread count and
         * time, empty strings and the UNSPECIFIED source.
         */
        fun empty(sessionId: String) = SessionOverview(
            sessionId = sessionId, category = "broadcast", sessionName = "",
            avatar = "", unreadCount = 0L, lastMessageContent = "", lastMessageTime = 0L,
            lastMessageSource = SessionLastMessageSource.UNSPECIFIED
        )
    }
}
