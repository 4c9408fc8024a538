package com.yy.myuko.shared.domain.welfare.model

/** 任务奖励类型。 */
enum class TaskRewardType { Coin, VipHours, SvipHours, FreeView, DownloadUnlock, CastingMinutes, Unknown }
