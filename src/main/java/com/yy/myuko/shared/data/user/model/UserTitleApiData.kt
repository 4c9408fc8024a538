package com.yy.myuko.shared.data.user.model

import com.yy.myuko.shared.domain.user.model.UserTitle
import com.yy.myuko.shared.domain.user.model.UserTitleSource
import kotlinx.serialization.Serializable

/** A user title on the wire; [source] is "member" or "custom". */
@Serializable
data class UserTitleApiData(
    val text: String = "",
    val styleId: String = "",
    val source: String = "",
)

/** An unknown source becomes [UserTitleSource.Unknown]. */
fun UserTitleApiData.toDomain(): UserTitle = UserTitle(
    text = text,
    styleId = styleId,
    source = UserTitleSource.entries.firstOrNull { it.name.equals(source, ignoreCase = true) } ?: UserTitleSource.Unknown,
)
