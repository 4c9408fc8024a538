package com.yy.myuko.application.di

import com.yy.myuko.component.koin.KoinBootDSL
import com.yy.myuko.shared.data.notification.di.NotificationDataModule
import com.yy.myuko.shared.domain.notification.di.NotificationDomainModule

/**
 * 通知中心模块注册：domain `NotificationDomainModule` + data `NotificationDataModule`。
 */
val NotificationModules: KoinBootDSL.() -> Unit = {
    modules(NotificationDomainModule, NotificationDataModule)
}
