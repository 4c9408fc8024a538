package com.yy.myuko.shared.domain.welfare.usecase

import arrow.core.Either
import com.yy.myuko.shared.domain.welfare.WelfareRepository
import com.yy.myuko.shared.domain.welfare.error.WelfareError
import com.yy.myuko.shared.domain.welfare.model.TaskCenterInfo

/** The task centre read fresh, for the progress of its tasks. */
class GetTaskProgressUseCase(private val repository: WelfareRepository) {
    suspend operator fun invoke(): Either<WelfareError, TaskCenterInfo> = repository.getTaskCenterInfo(forceRefresh = true)
}
