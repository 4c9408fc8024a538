package com.yy.myuko.application.di

import com.yy.myuko.component.koin.KoinBootDSL
import com.yy.myuko.shared.data.welfare.di.WelfareDataModule
import com.yy.myuko.shared.domain.welfare.di.WelfareDomainModule

/**
 * Koin modules for the welfare slice: the domain module and the data module.
 */
val welfareModules: KoinBootDSL.() ->  Unit = { modules(WelfareDomainModule, WelfareDataModule) }
