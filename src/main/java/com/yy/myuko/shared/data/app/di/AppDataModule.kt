package com.yy.myuko.shared.data.app.di

import com.russhwolf.settings.Settings
import com.yy.myuko.shared.data.app.AppVisibilityTracker
import com.yy.myuko.shared.data.app.local.AppSettings
import org.koin.dsl.module

/** App-wide data: the foreground tracker and the device-kept app flags. */
val appDataModule = module {
    single { AppVisibilityTracker() }
    single { AppSettings(get<Settings.Factory>()) }
}
