/*
 * Registers the five feedback use cases with Koin as singletons, each built around the
 * FeedbackRepository resolved from the same container.
 */
package com.yy.myuko.shared.domain.feedback.di

import com.yy.myuko.shared.domain.feedback.FeedbackRepository
import com.yy.myuko.shared.domain.feedback.usecase.GetFeedbackListUseCase
import com.yy.myuko.shared.domain.feedback.usecase.GetFeedbackRepliesUseCase
import com.yy.myuko.shared.domain.feedback.usecase.GetFeedbackTypesUseCase
import com.yy.myuko.shared.domain.feedback.usecase.ReplyFeedbackUseCase
import com.yy.myuko.shared.domain.feedback.usecase.SubmitFeedbackUseCase
import org.koin.dsl.module

/**
 * Each single is created on first request and then reused; Koin throws at that point if no
 * FeedbackRepository definition is loaded.
 */
val FeedbackDomainModule = module {
    // UseCase
    single { GetFeedbackTypesUseCase(get<FeedbackRepository>()) }
    single { SubmitFeedbackUseCase(get<FeedbackRepository>()) }
    single { GetFeedbackListUseCase(get<FeedbackRepository>()) }
    single { GetFeedbackRepliesUseCase(get<FeedbackRepository>()) }
    single { ReplyFeedbackUseCase(get<FeedbackRepository>()) }
}
