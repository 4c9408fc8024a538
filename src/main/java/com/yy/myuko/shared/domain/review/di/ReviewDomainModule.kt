/*
 * Registers the review use cases in a Koin module as singletons, so each is built once on first
 * request and then shared. singleOf fills constructor parameters from definitions elsewhere in the
 * graph.
 */
package com.yy.myuko.shared.domain.review.di

import com.yy.myuko.shared.domain.review.usecase.DeleteVideoReviewUseCase
import com.yy.myuko.shared.domain.review.usecase.GetReviewRewardHintUseCase
import com.yy.myuko.shared.domain.review.usecase.GetVideoReviewOverviewUseCase
import com.yy.myuko.shared.domain.review.usecase.GetVideoReviewsUseCase
import com.yy.myuko.shared.domain.review.usecase.LikeVideoReviewUseCase
import com.yy.myuko.shared.domain.review.usecase.ReportVideoReviewUseCase
import com.yy.myuko.shared.domain.review.usecase.SubmitVideoReviewUseCase

import org.koin.core.module.dsl.singleOf
import org.koin.dsl.module

val ReviewDomainModule = module {
    singleOf(::GetVideoReviewOverviewUseCase)
    singleOf(::GetVideoReviewsUseCase)
    singleOf(::SubmitVideoReviewUseCase)
    singleOf(::DeleteVideoReviewUseCase)
    singleOf(::LikeVideoReviewUseCase)
    singleOf(::ReportVideoReviewUseCase)
    // The task list use case is optional; the hint works without it.
    single {
        // getOrNull passes null instead of failing resolution when the graph has no definition for
        // that parameter's type.
        GetReviewRewardHintUseCase(getOrNull())
    }
}
