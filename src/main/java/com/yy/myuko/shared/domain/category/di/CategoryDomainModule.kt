/*
 * Registers five category use cases with Koin as singletons. Each instance is built on first
 * request and then shared by all callers.
 */
package com.yy.myuko.shared.domain.category.di

import com.yy.myuko.shared.domain.category.usecase.GetCachedCategoriesUseCase
import com.yy.myuko.shared.domain.category.usecase.GetCategoriesUseCase
import com.yy.myuko.shared.domain.category.usecase.GetCategoryVideosUseCase
import com.yy.myuko.shared.domain.category.usecase.GetFilmFilterUseCase
import com.yy.myuko.shared.domain.category.usecase.GetSubTypesUseCase
import org.koin.dsl.module

val CategoryDomainModule = module {
    // Each get() resolves that use case's one constructor argument by type, so some loaded module
    // must provide it.
    single { GetCachedCategoriesUseCase(get()) }
    single { GetCategoriesUseCase(get()) }
    single { GetFilmFilterUseCase(get()) }
    single { GetCategoryVideosUseCase(get()) }
    single { GetSubTypesUseCase(get()) }
}
