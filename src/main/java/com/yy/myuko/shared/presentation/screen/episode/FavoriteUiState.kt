/*
 * Holds the favorite flag, count, id and loading state for display.
 */
package com.yy.myuko.shared.presentation.screen.episode

data class FavoriteUiState(
    val isFavorited: Boolean = false,
    val favoriteCount: Int = 0,
    val favoriteId: String = "",
    val isLoading: Boolean = false
)
