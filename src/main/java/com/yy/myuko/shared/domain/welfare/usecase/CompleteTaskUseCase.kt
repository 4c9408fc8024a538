/*
 * Completes a welfare task through the repository, passing the ad nonce along when one is given
 * and returning the repository's Either unchanged.
 */
package com.yy.myuko.shared.domain.welfare.usecase

import arrow.core.Either
import com.yy.myuko.shared.domain.welfare.WelfareRepository
import com.yy.myuko.shared.domain.welfare.error.WelfareError
import com.yy.myuko.shared.domain.welfare.model.TaskCompleteResult

/** Completes a task and grants its reward. */
class CompleteTaskUseCase(private val repository: WelfareRepository) {
    /**
     * nonce defaults to null for completions that are not tied to an ad.
     */
    suspend operator fun invoke(taskCode: String, nonce: String? = null): Either<WelfareError, TaskCompleteResult> =
        repository.completeTask(taskCode, nonce)
}
