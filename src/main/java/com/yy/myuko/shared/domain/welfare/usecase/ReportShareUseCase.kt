/*
 * Reports a share through the repository and returns either a WelfareError or the report result;
 * no logic is added here.
 */
package com.yy.myuko.shared.domain.welfare.usecase

import arrow.core.Either
import com.yy.myuko.shared.domain.welfare.WelfareRepository
import com.yy.myuko.shared.domain.welfare.error.WelfareError
import com.yy.myuko.shared.domain.welfare.model.ReportShareResult

/** Reports a share, which the share task rewards. */
class ReportShareUseCase(private val repository: WelfareRepository) {
    /**
     * reportNo defaults to null and is forwarded unchanged together with channel.
     */
    suspend operator fun invoke(channel: String, reportNo: String? = null): Either<WelfareError, ReportShareResult> =
        repository.reportShare(channel, reportNo)
}
