package com.yy.myuko.shared.domain.welfare.model

/** 福利任务类型。 */
enum class TaskType { SignIn, WatchAd, Register, Review, FirstRecharge, Other }
