package com.yy.myuko.application.di

import com.yy.myuko.api.interceptor.ApiExceptionHandler
import com.yy.myuko.component.koin.KoinBootDSL
import com.yy.myuko.core.ui.foundation.overlay.OverlayProvider
import com.yy.myuko.shared.domain.auth.usecase.LogoutUseCase
import com.yy.myuko.shared.domain.login.AccountNoticeOverlay
import com.yy.myuko.shared.domain.login.LoginExceptionHandler
import com.yy.myuko.shared.domain.login.LoginOverlay

import org.koin.dsl.bind
import org.koin.dsl.module

private val LoginInterceptorModule = module {
    single { LoginOverlay() } bind OverlayProvider::class
    single { AccountNoticeOverlay() } bind OverlayProvider::class
    single {
        LoginExceptionHandler(get<LoginOverlay>(), get<LogoutUseCase>())
    } bind ApiExceptionHandler::class
}

val LoginInterceptorModules: KoinBootDSL.() -> Unit = {
    modules(LoginInterceptorModule)
}
