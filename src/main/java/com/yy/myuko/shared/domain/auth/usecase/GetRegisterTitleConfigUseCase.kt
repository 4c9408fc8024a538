/*
 * Builds the register-page title from the welfare task center. It takes the first register task
 * with a positive reward and writes that amount into the default register title's subtitle.
 */
package com.yy.myuko.shared.domain.auth.usecase

import com.yy.myuko.shared.domain.auth.model.AuthTextSegment
import com.yy.myuko.shared.domain.auth.model.AuthTitleConfig
import com.yy.myuko.shared.domain.auth.model.AuthTitleDefaults
import com.yy.myuko.shared.domain.welfare.WelfareRepository
import com.yy.myuko.shared.domain.welfare.model.TaskType

/**
 * 注册页标题：福利中心有上架的注册任务时写明注册奖励；没有福利仓库、取不到或没有注册任务时为 null
 * （页面用默认标题）。
 */
class GetRegisterTitleConfigUseCase(private val welfareRepository: WelfareRepository?) {
    suspend operator fun invoke(): AuthTitleConfig? {
        val info = welfareRepository?.getTaskCenterInfo(false)?.getOrNull() ?: return null
        // A task with reward 0 or below is skipped as if absent. If no task qualifies, the result
        // is null.
        val task = info.tasks.firstOrNull { it.taskType == TaskType.Register && it.rewardAmount > 0f } ?: return null
        // Whole amounts drop the decimal part, so 5.0 becomes "5", while 2.5 stays "2.5".
        val amount = task.rewardAmount.let { if (it % 1f == 0f) it.toLong().toString() else it.toString() }
        return AuthTitleDefaults.register.copy(
            subTitleSegments = listOf(AuthTextSegment("注册即送"), AuthTextSegment("${amount}播币", highlighted = true)),
        )
    }
}
