package com.yy.myuko.shared.domain.notification.model

/** 会话最后一条消息的来源。 */
enum class SessionLastMessageSource { UNSPECIFIED, SELF, PEER, SYSTEM }
