/*
 * Converts a user title to and from a serializable form, keeping its source enum as a name string.
 */
package com.yy.myuko.shared.presentation.screen.main.me

import com.yy.myuko.shared.domain.user.model.UserTitle
import com.yy.myuko.shared.domain.user.model.UserTitleSource
import kotlinx.serialization.Serializable

/**
 * Serializable snapshot of a [UserTitle]. [source] holds the name of a
 * [UserTitleSource]; names that match no entry map back to
 * [UserTitleSource.Unknown].
 */
@Serializable
internal data class TitleSnap(
    val text: String,
    val styleId: String,
    val source: String = "Unknown",
) {
    fun toDomain(): UserTitle =
        UserTitle(
            text = text,
            styleId = styleId,
            source = UserTitleSource.entries.firstOrNull {
                // The match is exact and case-sensitive; unlike valueOf, a name with no match
                // falls back instead of throwing.
                it.name == source
            } ?: UserTitleSource.Unknown,
        )

    companion object {
        // Storing the enum name makes round trips exact while that entry exists.
        fun of(t: UserTitle): TitleSnap = TitleSnap(
            text = t.text,
            styleId = t.styleId,
            source = t.source.name,
        )
    }
}
