package com.yy.myuko.application.di

import com.yy.myuko.component.koin.KoinBootDSL
import com.yy.myuko.shared.data.welfare.di.welfareDataModule
import com.yy.myuko.shared.domain.welfare.di.welfareDomainModule

/**
 * Koin modules for the welfare slice: the domain module and the data module.
 */
val welfareModules: KoinBootDSL.() ->  Unit = { modules(welfareDomainModule, welfareDataModule) }
