package com.yy.myuko.application.di

import com.yy.myuko.component.koin.KoinBootDSL
import com.yy.myuko.shared.data.feedback.di.FeedbackDataModule
import com.yy.myuko.shared.domain.feedback.di.FeedbackDomainModule

/**
 * Feedback 模块 DI 配置
 *
 * 分层注册：Domain 层和 Data 层
 */
val FeedbackModules: KoinBootDSL.() -> Unit = {
    modules(
        // Domain 层
        FeedbackDomainModule,
        // Data 层
        FeedbackDataModule,
    )
}
