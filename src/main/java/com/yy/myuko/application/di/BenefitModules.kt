package com.yy.myuko.application.di

import com.yy.myuko.component.koin.KoinBootDSL
import com.yy.myuko.shared.data.benefit.di.BenefitDataModule

/** 权益 Koin 模块。 */
public val BenefitModules: KoinBootDSL.() -> Unit = {
    modules(
        BenefitDataModule,
    )
}
