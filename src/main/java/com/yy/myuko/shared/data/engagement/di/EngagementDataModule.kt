/*
 * Registers the engagement count singletons with Koin: one API client, and one repository exposed
 * through the domain interface. Each is created lazily on its first request and then shared.
 */
package com.yy.myuko.shared.data.engagement.di

import com.yy.myuko.component.ktor.addressing.rdic.SemanticInvoker
import com.yy.myuko.shared.data.auth.AuthSessionManager
import com.yy.myuko.shared.data.engagement.EngagementCountRepositoryImpl
import com.yy.myuko.shared.data.engagement.api.EngagementCountApi
import com.yy.myuko.shared.domain.engagement.EngagementCountRepository
import org.koin.dsl.module

/**
 * Engagement（like/favorite counts）数据依赖注入模块。
 */
val EngagementDataModule = module {
    // API with SemanticInvoker integration
    single {
        // `getOrNull` builds the client with null in place of either dependency that is not
        // registered, rather than failing resolution.
        EngagementCountApi(
            getOrNull<SemanticInvoker>(),
            getOrNull<AuthSessionManager>(),
        )
    }

    single<EngagementCountRepository> {
        EngagementCountRepositoryImpl(get())
    }
}
