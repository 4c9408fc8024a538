package com.yy.myuko.shared.domain.welfare.model

/** 观看时长奖励的类型。 */
enum class WatchDurationRewardType { Coin, VipMinutes, Unknown }
