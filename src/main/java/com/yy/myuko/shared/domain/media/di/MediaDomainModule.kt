/*
 * Registers the media use cases as Koin singletons, with each constructor argument resolved by
 * get() from the container.
 */
package com.yy.myuko.shared.domain.media.di

import com.yy.myuko.shared.domain.media.usecase.BackfillMediaLibraryUseCase
import com.yy.myuko.shared.domain.media.usecase.GcMediaSnapshotsUseCase
import org.koin.dsl.module

// Domain 层 Module —— 注册 media 的 UseCase。
val MediaDomainModule = module {
    single { BackfillMediaLibraryUseCase(get(), get(), get()) }
    single { GcMediaSnapshotsUseCase(get(), get(), get(), get()) }
}
