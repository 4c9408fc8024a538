package com.yy.myuko.application.di

import com.yy.myuko.component.koin.KoinBootDSL
import com.yy.myuko.shared.data.subscription.di.SubscriptionDataModule
import com.yy.myuko.shared.domain.subscription.di.SubscriptionDomainModule

/**
 * 订阅域模块注册：domain `SubscriptionDomainModule` + data `SubscriptionDataModule`。
 */
val SubscriptionModules: KoinBootDSL.() -> Unit = {
    modules(SubscriptionDomainModule, SubscriptionDataModule)
}
