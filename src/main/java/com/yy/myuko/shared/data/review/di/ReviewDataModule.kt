package com.yy.myuko.shared.data.review.di

import com.russhwolf.settings.Settings
import com.yy.myuko.shared.data.auth.AuthSessionManager
import com.yy.myuko.shared.data.cache.cacheOwnerKeyOf
import com.yy.myuko.shared.data.review.api.ReviewApi
import com.yy.myuko.shared.data.review.local.ReviewWatchProgressSettings
import com.yy.myuko.shared.data.review.repository.ReviewRepositoryImpl
import com.yy.myuko.shared.domain.review.InMemoryReviewWatchProgressStore
import com.yy.myuko.shared.domain.review.ReviewWatchProgressStore
import com.yy.myuko.shared.domain.review.repository.ReviewRepository
import org.koin.core.module.Module
import org.koin.dsl.bind
import org.koin.dsl.module

/**
 * Bindings da fatia de revisão: a API ([ReviewApi]), o
 * [ReviewRepositoryImpl] ligado a [ReviewRepository], e o
 * [ReviewWatchProgressStore] de domínio (persistido em `Settings` quando há um
 * [Settings.Factory], senão mantido só em memória).
 */
val ReviewDataModule: Module =
    module {
        // Both dependencies are optional; any missing binding is passed as null.
        single { ReviewApi(getOrNull(), getOrNull()) }
        single {
            ReviewRepositoryImpl(
                api = get(),
                cacheOwnerKey = cacheOwnerKeyOf(getOrNull<AuthSessionManager>()),
            )
        } bind ReviewRepository::class
        single<ReviewWatchProgressStore> {
            // Without a Settings.Factory binding, progress lives only in memory and is lost when
            // the process ends.
            getOrNull<Settings.Factory>()?.let { ReviewWatchProgressSettings(it) }
                ?: InMemoryReviewWatchProgressStore()
        }
    }
