/*
 * A task reward type enum with a lookup from the server's integer code.
 */
package com.yy.myuko.shared.domain.welfare.model

/** 任务奖励类型；[value] 为服务端的类型码。 */
enum class TaskRewardType(val value: Int) {
    Coin(1), VipHours(2), SvipHours(3), FreeView(4), DownloadUnlock(5), CastingMinutes(6), Unknown(0);

    companion object {
        /**
         * Unmatched codes, for example 7, give Unknown, the same entry that code 0 maps to.
         */
        fun fromValue(value: Int): TaskRewardType = entries.firstOrNull { it.value == value } ?: Unknown
    }
}
