package com.yy.myuko.shared.domain.welfare.model

/** 兑换方案时长单位。 */
enum class ExchangePlanDurationUnit { Hour, Day, Month, Unknown }
