/*
 * A reward type enum with a lookup from the API integer; for example, 2 gives VipDays.
 */
package com.yy.myuko.shared.domain.welfare.model

/** 活动/邀请奖励类型；value 为接口整数值。 */
enum class RewardType(val value: Int) {
    Coin(1),
    VipDays(2);

    companion object {
        /** 不认识的值按金币处理。 */
        fun fromValue(value: Int): RewardType = entries.firstOrNull { it.value == value } ?: Coin
    }
}
