/*
 * Registers guide data as Koin singletons; the repository is built on the one GuideApi instance
 * defined here.
 */
package com.yy.myuko.shared.data.guide.di

import com.yy.myuko.component.ktor.addressing.rdic.SemanticInvoker
import com.yy.myuko.shared.data.auth.AuthSessionManager
import com.yy.myuko.shared.data.guide.api.GuideApi
import com.yy.myuko.shared.data.guide.repository.GuideRepositoryImpl
import com.yy.myuko.shared.domain.guide.repository.GuideRepository
import com.yy.myuko.shared.domain.membership.MembershipRepository
import org.koin.dsl.module

// Koin module for guide data: resolves the GuideApi (RDIC) and the
// repository implementation.
val GuideDataModule = module {
    // Created once on first use and then shared by every consumer.
    single<GuideApi> {
        // Both dependencies are optional and may resolve to null.
        GuideApi(
            rdicInvoker = getOrNull<SemanticInvoker>(),
            sessionManager = getOrNull<AuthSessionManager>(),
        )
    }
    single<GuideRepository> {
        // Only the API is required: get() throws if no GuideApi is resolvable, while missing
        // session or membership bindings become null.
        GuideRepositoryImpl(
            guideApi = get(),
            authSessionManager = getOrNull<AuthSessionManager>(),
            // Optional: may resolve to null.
            membershipRepository = getOrNull<MembershipRepository>(),
        )
    }
}
