/*
 * Registers one shared GetBubbleSkinCatalogUseCase in Koin, with its dependency resolved by get().
 */
package com.yy.myuko.shared.domain.bubbleskin.di

import com.yy.myuko.shared.domain.bubbleskin.usecase.GetBubbleSkinCatalogUseCase
import org.koin.dsl.module

internal val BubbleSkinDomainModule = module {

    single { GetBubbleSkinCatalogUseCase(get()) }
}
