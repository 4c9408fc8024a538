/*
 * Registers the device API client, the heartbeat object and the repository as Koin singletons,
 * exposing the repository under the domain DeviceRepository type.
 */
package com.yy.myuko.shared.data.device.di

import com.yy.myuko.shared.data.auth.AuthSessionManager
import com.yy.myuko.shared.data.config.api.ClientConfigApi
import com.yy.myuko.shared.data.device.DeviceRepositoryImpl
import com.yy.myuko.shared.data.device.api.DeviceApi
import com.yy.myuko.shared.data.device.heartbeatAbiOnce
import com.yy.myuko.shared.domain.device.DeviceRepository
import org.koin.dsl.bind
import org.koin.dsl.module

val DeviceDataModule = module {
    // Both arguments fall back to null when their types are not registered.
    single { DeviceApi(getOrNull(), getOrNull<AuthSessionManager>()) }

    // ClientConfigApi 可缺省，未注册时传 null。
    single { heartbeatAbiOnce(getOrNull<ClientConfigApi>()) }
    // All three arguments are resolved by type with get(), so each must be registered in some
    // loaded module or resolution fails.
    single { DeviceRepositoryImpl(get(), get(), get()) } bind DeviceRepository::class
}
