package com.yy.myuko.application.di

import com.yy.myuko.component.koin.KoinBootDSL
import com.yy.myuko.shared.data.search.di.SearchDataModule
import com.yy.myuko.shared.domain.search.di.SearchDomainModule

/**
 * 搜索模块注册：domain `SearchDomainModule` + data `SearchDataModule`。
 */
val SearchModules: KoinBootDSL.() -> Unit = {
    modules(SearchDomainModule, SearchDataModule)
}
