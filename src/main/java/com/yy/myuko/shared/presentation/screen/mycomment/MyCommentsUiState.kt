package com.yy.myuko.shared.presentation.screen.mycomment

import androidx.compose.runtime.Stable
import com.yy.myuko.shared.presentation.screen.episode.domain.Comment

/**
 * 「我的评论」UI 状态。
 */
@Stable
data class MyCommentsUiState(
    val isLoading: Boolean = true,
    val errorMessage: String? = null,
    val comments: List<Comment> = emptyList(),
)
