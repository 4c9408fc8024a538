package com.yy.myuko.shared.domain.welfare.model

/** 签到翻倍状态。 */
enum class SignInDoubleStatus { Unavailable, Claimable, Processing, Granted }
