package com.yy.myuko.shared.presentation.widget.film

import androidx.compose.runtime.Immutable

/** The badge on a film card: a member-level badge or a generic one. */
@Immutable
sealed interface FilmBadgeTag {
    val name: String

    data class Member(val levelId: String, override val name: String) : FilmBadgeTag

    data class Generic(val id: String, override val name: String) : FilmBadgeTag
}
