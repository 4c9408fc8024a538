/*
 * Adds SettingDataModule, the only module here, through the boot DSL receiver.
 */
package com.yy.myuko.application.di

import com.yy.myuko.component.koin.KoinBootDSL
import com.yy.myuko.shared.data.setting.di.SettingDataModule

val SettingModules: KoinBootDSL.() -> Unit = {
    modules(SettingDataModule)
}
