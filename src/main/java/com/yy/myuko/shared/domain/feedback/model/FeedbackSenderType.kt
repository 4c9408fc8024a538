/*
 * Maps API integers to the sender of a reply.
 */
package com.yy.myuko.shared.domain.feedback.model

/** 反馈回复的发送方；value 为接口整数值。 */
enum class FeedbackSenderType(val value: Int) {
    User(1),
    Admin(2);

    companion object {
        /**
         * Unknown values fall back to User; for example, 3 gives User.
         */
        fun fromValue(value: Int): FeedbackSenderType = entries.firstOrNull { it.value == value } ?: User
    }
}
