/*
 * Registers challenge data-layer singletons in Koin; the repository is built from the API
 * singleton via get() and resolved as ChallengeRepository.
 */
package com.yy.myuko.shared.data.challenge.di

import com.yy.myuko.shared.data.challenge.ChallengeRepositoryImpl
import com.yy.myuko.shared.data.challenge.api.ChallengeApi
import com.yy.myuko.shared.domain.challenge.ChallengeRepository
import org.koin.dsl.bind
import org.koin.dsl.module

/**
 * Challenge 模块数据层依赖注入配置。
 */
val ChallengeDataModule = module {
    single {
        // A missing invoker or session manager is passed as null instead of failing resolution.
        ChallengeApi(
            semanticInvoker = getOrNull(),
            authSessionManager = getOrNull()
        )
    }
    single {
        ChallengeRepositoryImpl(
            get()
        )
    } bind ChallengeRepository::class
}
