package com.yy.myuko.shared.domain.download

import arrow.core.Either
import com.yy.myuko.business.base.error.DomainError
import com.yy.myuko.shared.domain.download.model.LegacyIdMapping

/** 旧版视频 id 到新 id 的映射。实现在 data 层。 */
interface LegacyIdMappingRepository {
    suspend fun mapBatch(oldIds: List<Long>): Either<DomainError, Map<Long, LegacyIdMapping>>
}
