/*
 * Registers the coin records use case with Koin, built from the CoinRepository that another loaded
 * module supplies.
 */
package com.yy.myuko.shared.domain.coin.di

import com.yy.myuko.shared.domain.coin.CoinRepository
import com.yy.myuko.shared.domain.coin.usecase.GetCoinRecordsUseCase
import org.koin.core.module.Module
import org.koin.dsl.module

val CoinDomainModule: Module = module {
    single { GetCoinRecordsUseCase(get<CoinRepository>()) }
}
