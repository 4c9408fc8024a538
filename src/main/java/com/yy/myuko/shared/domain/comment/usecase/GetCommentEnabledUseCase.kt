package com.yy.myuko.shared.domain.comment.usecase

import com.yy.myuko.shared.domain.comment.repository.CommentRepository

/** Whether the comment section is switched on remotely. */
class GetCommentEnabledUseCase(private val repository: CommentRepository) {
    suspend operator fun invoke(): Boolean = repository.isCommentEnabled()
}
