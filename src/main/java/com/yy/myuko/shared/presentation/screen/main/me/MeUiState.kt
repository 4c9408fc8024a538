/*
 * Holds the read-only state of the me screen: login and profile fields, unread message count,
 * recent histories and favorites with their section load status and totals, and two entry flags.
 * The defaults describe a logged-out state with nothing loaded, and changes come through copy.
 */
package com.yy.myuko.shared.presentation.screen.main.me

import androidx.compose.runtime.Stable
import com.yy.myuko.shared.domain.favorite.model.FavoriteItem
import com.yy.myuko.shared.domain.playhistory.model.PlayHistory
import com.yy.myuko.shared.domain.user.model.UserTitle

/**
 * The two totals default to null rather than zero, so an unset count stays distinct from a real
 * zero.
 */
@Stable
data class MeUiState(
    val isLoggedIn: Boolean = false,
    val errorMessage: String? = null,
    val userId: String = "",
    val userName: String = "",
    val userAvatar: String = "",
    val userTitles: List<UserTitle> = emptyList(),
    val userPhone: String = "",
    val userEmail: String = "",
    val showBindEmailBtn: Boolean = false,
    val unreadMessageCount: Int = 0,
    val recentHistories: List<PlayHistory> = emptyList(),
    val recentFavorites: List<FavoriteItem> = emptyList(),
    val favoritesLoad: MeSectionLoad = MeSectionLoad.Idle,
    val historyLoad: MeSectionLoad = MeSectionLoad.Idle,
    val historyTotal: Int? = null,
    val favoritesTotal: Int? = null,
    val skinStoreEntryShown: Boolean = false,
    val mineItemsEntryShown: Boolean = false,
)
