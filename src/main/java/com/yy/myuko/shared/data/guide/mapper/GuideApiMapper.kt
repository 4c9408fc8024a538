/*
 * Converts backend guide payloads into domain models field by field; list mapping keeps only the
 * guides and drops success and message.
 */
package com.yy.myuko.shared.data.guide.mapper

import com.yy.myuko.shared.data.guide.model.GuideApiData
import com.yy.myuko.shared.data.guide.model.GuideApiInfo
import com.yy.myuko.shared.domain.guide.model.Guide
import com.yy.myuko.shared.domain.guide.model.GuidesResult

// Mapper: backend GuideApiData -> shared domain GuidesResult.
fun GuideApiData.toDomain(): GuidesResult = GuidesResult(
    guides = guides.map { it.toDomain() },
)

/**
 * Copies every field unchanged, with no defaults or conversions.
 */
fun GuideApiInfo.toDomain(): Guide = Guide(
    id = id,
    title = title,
    content = content,
    description = description,
    url = url,
    type = type,
    status = status,
    createdAt = createdAt,
    updatedAt = updatedAt,
)
