/*
 * Debug helper that swaps server-issued review tasks for one fake coin task worth the injected
 * amount, allowed once per day. With no amount, inject returns the list untouched. Otherwise it
 * logs a warning with the amount and the server task count, then prepends the fake task to the
 * remaining tasks.
 */
package com.yy.myuko.shared.domain.review

import com.yy.myuko.core.platform.logger
import com.yy.myuko.shared.domain.welfare.model.TaskRewardType
import com.yy.myuko.shared.domain.welfare.model.TaskType
import com.yy.myuko.shared.domain.welfare.model.WelfareTask

private val reviewRewardTaskDebugLog = logger("ReviewRewardTaskDebug")

/**
 * 调试工具：注入一条**假**的 [TaskType.Review] 任务，替换服务端下发的影评任务。
 */
object ReviewRewardTaskDebug {
    private val AMOUNT_RANGE = 0.1f..100000.0f

    private fun fakeTask(amount: Float): WelfareTask =
        WelfareTask(
            id = "debug_review_reward_task",
            name = "发影评送金币（调试注入）",
            tag = "",
            taskType = TaskType.Review,
            rewardType = TaskRewardType.Coin,
            rewardAmount = amount,
            dailyLimit = 1,
            totalLimit = 0,
            icon = "",
            description = "",
            extendConfig = "",
            sortOrder = 0,
            status = 0,
            completedCount = 0,
        )

    /**
     * [injectedReward] 为 null 时原样返回 [tasks]；否则把假任务放在最前，
     * 并移除 [tasks] 中现存的 [TaskType.Review] 任务，其他任务原序保留。
     */
    fun inject(tasks: List<WelfareTask>, injectedReward: Float?): List<WelfareTask> {
        if (injectedReward == null) return tasks
        reviewRewardTaskDebugLog.w {
            "review_reward_task_debug amount=$injectedReward serverTasks=${tasks.size}" +
                "（调试开关，注入影评金币任务）"
        }
        // For example, [A(Review), B, C] with 50f becomes [fake(50), B, C].
        return listOf(fakeTask(injectedReward)) + tasks.filterNot { it.taskType == TaskType.Review }
    }
}
