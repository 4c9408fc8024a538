/*
 * An activity type enum with a lookup from the API integer.
 */
package com.yy.myuko.shared.domain.welfare.model

/** 福利活动类型；value 为接口整数值。 */
enum class ActivityType(val value: Int) {
    Normal(1),
    PromoCode(2);

    companion object {
        /**
         * Unknown values, for example 3, fall back to Normal.
         */
        fun fromValue(value: Int): ActivityType = entries.firstOrNull { it.value == value } ?: Normal
    }
}
