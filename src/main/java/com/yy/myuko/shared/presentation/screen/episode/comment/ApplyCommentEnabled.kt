/*
 * Runs as one suspend step on CommentViewModel: it awaits the use case first, then writes the
 * result into a copy of the state.
 */
package com.yy.myuko.shared.presentation.screen.episode.comment

import com.yy.myuko.shared.domain.comment.usecase.GetCommentEnabledUseCase

/**
 * 读取远端评论开关并写入 [CommentState]; 关闭时记录日志。
 */
internal suspend fun CommentViewModel.applyCommentEnabled(getCommentEnabled: GetCommentEnabledUseCase) {
    val enabled = getCommentEnabled()
    if (!enabled) {
        CommentLogger.i("comment.config enabled=false,隐藏讨论区与评论输入框")
    }
    // Only commentEnabled changes; every other state field is kept.
    updateState {
        it.copy(
            commentEnabled = enabled,
        )
    }
}
