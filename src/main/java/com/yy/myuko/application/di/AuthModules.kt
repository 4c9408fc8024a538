package com.yy.myuko.application.di

import com.yy.myuko.component.koin.KoinBootDSL
import com.yy.myuko.shared.data.auth.di.AuthDataModule
import com.yy.myuko.shared.domain.auth.di.AuthDomainModule
import com.yy.myuko.shared.presentation.screen.bindingemail.di.BindingEmailUiModule

/** 认证 Koin 模块：按 domain -> data -> 绑定邮箱 UI 的顺序注入到 [KoinBootDSL.modules]。 */
public val AuthModules: KoinBootDSL.() -> Unit = {
    modules(
        AuthDomainModule,
        AuthDataModule,
        BindingEmailUiModule,
    )
}
