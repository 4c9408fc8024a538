package com.yy.myuko.application.di

import com.yy.myuko.component.koin.KoinBootDSL
import com.yy.myuko.shared.data.app.di.appDataModule
import com.yy.myuko.shared.presentation.app.di.AppUiModule

/** 应用层聚合器：App data + UI。 */
public val AppModules: KoinBootDSL.() -> Unit = {
    modules(
        appDataModule,
        AppUiModule,
    )
}
