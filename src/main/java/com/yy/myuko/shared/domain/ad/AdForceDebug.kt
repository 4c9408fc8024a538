/*
 * Debug overrides that ad and task flows read through the two accessors. @Volatile makes a value
 * set on one thread visible to readers on other threads.
 */
package com.yy.myuko.shared.domain.ad

import arrow.core.Either
import com.yy.myuko.shared.domain.welfare.error.WelfareError

/**
 * 调试开关：强制领奖结论与任务完成错误（未设置时为 null，走正常流程）。
 */
object AdForceDebug {
    @Volatile
    var rewardOutcome: Either<AdError, AdSuccess>? = null

    @Volatile
    var taskCompleteError: WelfareError? = null

    fun forcedRewardOutcome(): Either<AdError, AdSuccess>? = rewardOutcome

    fun forcedTaskCompleteError(): WelfareError? = taskCompleteError
}
