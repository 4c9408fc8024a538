/*
 * Decodes one category, with a default for every field, and maps it to the domain Category.
 */
package com.yy.myuko.shared.data.category.model

import com.yy.myuko.shared.domain.category.model.Category
import kotlinx.serialization.Serializable

/** 一个分类（类型）；isChannel 为 1 表示频道。 */
@Serializable
data class TypeApiInfo(
    val id: String = "",
    val parentId: String = "",
    val name: String = "",
    val code: String = "",
    val icon: String = "",
    val description: String = "",
    val sortOrder: Int = 0,
    val status: Int = 0,
    val isChannel: Int = 0,
)

/**
 * Only an isChannel of exactly 1 becomes true; 0, 2 or a missing field all give false, while
 * status is passed on as its raw Int.
 */
fun TypeApiInfo.toDomain(): Category = Category(
    id = id,
    parentId = parentId,
    name = name,
    code = code,
    icon = icon,
    description = description,
    sortOrder = sortOrder,
    status = status,
    isChannel = isChannel == 1,
)
