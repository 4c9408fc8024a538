/*
 * Registers the guides use case as a Koin singleton, with its repository resolved from the
 * container.
 */
package com.yy.myuko.shared.domain.guide.di

import com.yy.myuko.shared.domain.guide.usecase.GetGuidesUseCase
import org.koin.dsl.module

val GuideDomainModule = module {
    single {
        GetGuidesUseCase(
            repository = get()
        )
    }
}
