package com.yy.myuko.shared.data.home.mapper

import com.yy.myuko.shared.data.home.model.CoverBadgeApi
import com.yy.myuko.shared.domain.home.model.HomeVideoTag

/** 无角标或 id、文案都为空时为 null。 */
fun CoverBadgeApi?.toCoverBadgeTag(): HomeVideoTag? =
    this?.takeIf { it.id.isNotBlank() || it.name.isNotBlank() }?.let { HomeVideoTag(it.id, it.name, it.levelId) }
