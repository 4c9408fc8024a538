/*
 * Registers the four device use cases with Koin, each built from one dependency that get()
 * resolves.
 */
package com.yy.myuko.shared.domain.device.di

import com.yy.myuko.shared.domain.device.usecase.DeleteDeviceUseCase
import com.yy.myuko.shared.domain.device.usecase.GetDeviceListUseCase
import com.yy.myuko.shared.domain.device.usecase.RenameDeviceUseCase
import com.yy.myuko.shared.domain.device.usecase.SetPrimaryDeviceUseCase

import org.koin.dsl.module

val DeviceDomainModule = module {
    // Each single gives one shared instance per Koin application.
    single { GetDeviceListUseCase(get()) }
    single { DeleteDeviceUseCase(get()) }
    single { SetPrimaryDeviceUseCase(get()) }
    single { RenameDeviceUseCase(get()) }
}
