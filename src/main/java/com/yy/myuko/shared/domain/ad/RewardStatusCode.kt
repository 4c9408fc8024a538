package com.yy.myuko.shared.domain.ad

/** reward_status 的 code 映射成的内部枚举。 */
enum class RewardStatusCode { Granted, Pending, Rejected, Unknown }
