/*
 * Loads guides from the repository and turns any repository failure into a GenericError, returning
 * either that error or the result.
 */
package com.yy.myuko.shared.domain.guide.usecase

import arrow.core.Either
import arrow.core.raise.either
import com.yy.myuko.business.base.error.GenericError
import com.yy.myuko.business.base.error.mapLeftGenericError
import com.yy.myuko.shared.domain.guide.model.GuidesResult
import com.yy.myuko.shared.domain.guide.repository.GuideRepository

class GetGuidesUseCase(
    private val repository: GuideRepository,
) {
    suspend operator fun invoke(): Either<GenericError, GuidesResult> = either {
        repository.getGuides().mapLeftGenericError().bind()
    }
}
