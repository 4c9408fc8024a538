/*
 * Maps API integers to a feedback's processing state.
 */
package com.yy.myuko.shared.domain.feedback.model

/** 反馈处理状态；value 为接口整数值。 */
enum class FeedbackStatus(val value: Int) {
    Pending(0),
    Processing(1),
    Resolved(2);

    companion object {
        /**
         * Any unknown value, for example 7, reads as Pending.
         */
        fun fromValue(value: Int): FeedbackStatus = entries.firstOrNull { it.value == value } ?: Pending
    }
}
