/*
 * Registers CardRedeemUseCase in Koin as a factory, so each request gets a new instance.
 */
package com.yy.myuko.shared.domain.cardredeem.di

import com.yy.myuko.shared.domain.cardredeem.usecase.CardRedeemUseCase
import org.koin.dsl.module

val cardRedeemDomainModule = module {
    factory { CardRedeemUseCase(get()) }
}
