/*
 * Registers each comment use case as a Koin singleton, so every injection point shares one
 * instance per use case. Eight use cases take the CommentRepository. The membership enrichment use
 * case takes the MembershipRepository instead, so both repositories must be defined in modules
 * loaded alongside this one, or resolution fails when such a use case is first requested.
 */
package com.yy.myuko.shared.domain.comment.di

import com.yy.myuko.shared.domain.comment.repository.CommentRepository
import com.yy.myuko.shared.domain.comment.usecase.DeleteCommentUseCase
import com.yy.myuko.shared.domain.comment.usecase.DislikeCommentUseCase
import com.yy.myuko.shared.domain.comment.usecase.EnrichPostedCommentMembershipUseCase
import com.yy.myuko.shared.domain.comment.usecase.GetCommentEnabledUseCase
import com.yy.myuko.shared.domain.comment.usecase.GetCommentRepliesUseCase
import com.yy.myuko.shared.domain.comment.usecase.GetCommentsUseCase
import com.yy.myuko.shared.domain.comment.usecase.LikeCommentUseCase
import com.yy.myuko.shared.domain.comment.usecase.PostCommentUseCase
import com.yy.myuko.shared.domain.comment.usecase.ReportCommentUseCase
import com.yy.myuko.shared.domain.membership.MembershipRepository
import org.koin.core.module.Module
import org.koin.dsl.module

val CommentDomainModule: Module = module {
    single { GetCommentsUseCase(get<CommentRepository>()) }
    single { GetCommentRepliesUseCase(get<CommentRepository>()) }
    single { PostCommentUseCase(get<CommentRepository>()) }
    single { LikeCommentUseCase(get<CommentRepository>()) }
    single { DislikeCommentUseCase(get<CommentRepository>()) }
    single { DeleteCommentUseCase(get<CommentRepository>()) }
    single { ReportCommentUseCase(get<CommentRepository>()) }
    // This is the only binding here that is not built on CommentRepository; it depends on the
    // membership domain's repository.
    single { EnrichPostedCommentMembershipUseCase(get<MembershipRepository>()) }
    single { GetCommentEnabledUseCase(get<CommentRepository>()) }
}
