/*
 * Registers a Koin module that builds one shared FeedbackApi and, on top of it, one
 * FeedbackRepositoryImpl that is also resolvable as FeedbackRepository.
 */
package com.yy.myuko.shared.data.feedback.di

import com.yy.myuko.component.ktor.addressing.rdic.SemanticInvoker
import com.yy.myuko.feature.deviceinfo.DeviceProvider
import com.yy.myuko.shared.data.auth.AuthSessionManager
import com.yy.myuko.shared.data.feedback.FeedbackRepositoryImpl
import com.yy.myuko.shared.data.feedback.api.FeedbackApi
import com.yy.myuko.shared.domain.feedback.FeedbackRepository
import org.koin.dsl.bind
import org.koin.dsl.module

val FeedbackDataModule = module {
    // getOrNull lets the API be built even without a registered SemanticInvoker or
    // AuthSessionManager; it then receives null.
    single<FeedbackApi> {
        FeedbackApi(
            invoker = getOrNull<SemanticInvoker>(),
            sessionManager = getOrNull<AuthSessionManager>()
        )
    }
    single<FeedbackRepositoryImpl> {
        // A plain get is used here, so a missing FeedbackApi makes resolution fail.
        FeedbackRepositoryImpl(
            feedbackApi = get<FeedbackApi>(),
            deviceProvider = getOrNull<DeviceProvider>()
        )
    } bind FeedbackRepository::class
}
