package com.yy.myuko.application.di

import com.yy.myuko.component.koin.KoinBootDSL
import com.yy.myuko.shared.data.review.di.ReviewDataModule
import com.yy.myuko.shared.domain.review.di.ReviewDomainModule

/**
 * 评价域模块注册：domain `ReviewDomainModule` + data `ReviewDataModule`。
 */
val ReviewModules: KoinBootDSL.() -> Unit = {
    modules(ReviewDomainModule, ReviewDataModule)
}
