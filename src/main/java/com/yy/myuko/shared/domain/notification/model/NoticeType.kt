package com.yy.myuko.shared.domain.notification.model

/** 通知类型，与 [NoticePayload] 的子类型一一对应。 */
enum class NoticeType { Subscription, Like, Reply, System, SocialPm, FeedbackMessage, FeedbackThread, Unknown }
