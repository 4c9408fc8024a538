/*
 * Contract for loading the guide configuration as one result that fails with a DomainError.
 */
package com.yy.myuko.shared.domain.guide.repository

import arrow.core.Either
import com.yy.myuko.business.base.error.DomainError
import com.yy.myuko.shared.domain.guide.model.GuidesResult

/** 新手引导配置。实现在 data 层。 */
interface GuideRepository {
    suspend fun getGuides(): Either<DomainError, GuidesResult>
}
