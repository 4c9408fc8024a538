/*
 * Loads the task centre through the repository. By default a cached copy may answer, and
 * forceRefresh set to true skips it.
 */
package com.yy.myuko.shared.domain.welfare.usecase

import arrow.core.Either
import com.yy.myuko.shared.domain.welfare.WelfareRepository
import com.yy.myuko.shared.domain.welfare.error.WelfareError
import com.yy.myuko.shared.domain.welfare.model.TaskCenterInfo

/** The welfare task list with the user's progress. */
class GetTaskListUseCase(private val repository: WelfareRepository) {
    suspend operator fun invoke(forceRefresh: Boolean = false): Either<WelfareError, TaskCenterInfo> =
        repository.getTaskCenterInfo(forceRefresh)
}
