/*
 * Binds the settings-backed SettingRepository as a singleton.
 */
package com.yy.myuko.shared.data.setting.di

import com.yy.myuko.shared.data.setting.SettingRepositoryImpl
import com.yy.myuko.shared.domain.setting.SettingRepository
import org.koin.dsl.module

val SettingDataModule = module {
    // get() resolves the Settings.Factory.
    single<SettingRepository> { SettingRepositoryImpl(get()) }
}
