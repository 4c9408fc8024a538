package com.yy.myuko.shared.domain.notification.model

/** 会话参与者。 */
data class Participant(
    val userId: String,
    val nickname: String,
    val avatar: String,
)
