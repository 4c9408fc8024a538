package com.yy.myuko.application.di

import com.yy.myuko.component.koin.KoinBootDSL
import com.yy.myuko.shared.data.comment.di.CommentDataModule
import com.yy.myuko.shared.domain.comment.di.CommentDomainModule

/**
 * Comment 模块 DI 配置
 *
 * 分层注册：Domain 层和 Data 层
 */
val CommentModules: KoinBootDSL.() -> Unit = {
    modules(
        // Domain 层
        CommentDomainModule,
        // Data 层
        CommentDataModule,
    )
}
