/*
 * Registers the login and ad-unlock use cases as Koin singletons, each built with the PcScanApi
 * resolved from the container.
 */
package com.yy.myuko.shared.domain.pcscan.di

import com.yy.myuko.shared.data.pcscan.api.PcScanApi
import com.yy.myuko.shared.domain.pcscan.usecase.PcAdUnlockUseCase
import com.yy.myuko.shared.domain.pcscan.usecase.PcScanLoginUseCase
import org.koin.dsl.module

val PcScanDomainModule = module {
    single { PcScanLoginUseCase(get<PcScanApi>()) }
    single { PcAdUnlockUseCase(get<PcScanApi>()) }
}
