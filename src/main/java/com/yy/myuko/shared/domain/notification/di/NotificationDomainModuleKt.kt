/*
 * Koin module that registers each notification use case as a singleton. Each constructor resolves
 * its single dependency through get(). A matching definition must be in the same Koin application,
 * or resolution fails when the use case is first requested.
 */
@file:JvmName("NotificationDomainModuleKt")

package com.yy.myuko.shared.domain.notification.di

import com.yy.myuko.shared.domain.notification.usecase.GetMessagesUseCase
import com.yy.myuko.shared.domain.notification.usecase.GetSessionsUseCase
import com.yy.myuko.shared.domain.notification.usecase.GetSubscriptionFeedUseCase
import com.yy.myuko.shared.domain.notification.usecase.GetUnreadCountUseCase
import com.yy.myuko.shared.domain.notification.usecase.MarkReadUseCase
import com.yy.myuko.shared.domain.notification.usecase.MarkSubscriptionFeedReadUseCase

import org.koin.core.module.Module
import org.koin.dsl.module

/**
 * 通知领域用例模块。
 */
val NotificationDomainModule: Module = module {
    single { GetSessionsUseCase(get()) }
    single { GetMessagesUseCase(get()) }
    single { GetUnreadCountUseCase(get()) }
    single { MarkReadUseCase(get()) }
    single { GetSubscriptionFeedUseCase(get()) }
    single { MarkSubscriptionFeedReadUseCase(get()) }
}
