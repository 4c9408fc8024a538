/*
 * Holds the like flag, count and loading state for display.
 */
package com.yy.myuko.shared.presentation.screen.episode

data class LikeUiState(
    val isLiked: Boolean = false,
    val likeCount: Int = 0,
    val isLoading: Boolean = false
)
