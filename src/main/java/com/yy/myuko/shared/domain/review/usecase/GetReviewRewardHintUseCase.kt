/*
 * Looks up the welfare task list and turns it into an optional coin-reward hint for writing a
 * review. When no task-list use case is supplied, or the fetch returns Left, no hint is produced.
 * The extension does the selection: it picks the first Review task and keeps it only if it pays a
 * positive amount of coin and is not hidden.
 */
package com.yy.myuko.shared.domain.review.usecase

import arrow.core.Either
import com.yy.myuko.shared.domain.welfare.model.TaskRewardType
import com.yy.myuko.shared.domain.welfare.model.TaskType
import com.yy.myuko.shared.domain.welfare.model.WelfareTask
import com.yy.myuko.shared.domain.welfare.usecase.GetTaskListUseCase

class GetReviewRewardHintUseCase(
    private val getTaskListUseCase: GetTaskListUseCase?,
) {
    private var debugRewardAmount: () -> Float? = { null }

    suspend operator fun invoke(): ReviewRewardHint? {
        // With no task-list use case injected, no request is made and null is returned.
        val useCase = getTaskListUseCase ?: return null
        return when (val result = useCase()) {
            is Either.Right -> result.value.tasks.toReviewRewardHint()
            is Either.Left -> null
        }
    }
}

fun List<WelfareTask>.toReviewRewardHint(): ReviewRewardHint? {
    // Only the first Review task counts; later Review tasks are ignored even if they qualify.
    val reviewTask = firstOrNull { it.taskType == TaskType.Review } ?: return null
    if (reviewTask.rewardType != TaskRewardType.Coin) return null
    if (reviewTask.rewardAmount <= 0f) return null
    // A null entryVisible passes; only an explicit false suppresses the hint.
    if (reviewTask.entryVisible == false) return null

    return ReviewRewardHint(amount = reviewTask.rewardAmount)
}
