/*
 * Describes one session invalidation by id and reason. accountNoticeFor builds a notice only when
 * the message is non-blank; a null or " " message gives null.
 */
package com.yy.myuko.shared.domain.auth.model

import com.yy.myuko.shared.domain.login.LoginEvent

/**
 * The notice built from the message does not depend on which of the two reasons applies.
 */
enum class SessionInvalidationReason {
    /** refresh token 被拒，无法续期。 */
    RefreshRejected,

    /** 服务端拒绝当前会话（如被踢下线）。 */
    ServerRejected,
}

/** 一次会话失效；[message] 为服务端给出的说明。 */
data class SessionInvalidation(
    val id: Long,
    val reason: SessionInvalidationReason,
    val message: String? = null,
) {
    /** 要给用户看的账号通知；没有说明时为 null。 */
    fun accountNoticeFor(): LoginEvent? =
        message?.takeIf { it.isNotBlank() }?.let { LoginEvent.Generic(message = it, title = "账号通知", confirmText = "知道了") }
}
