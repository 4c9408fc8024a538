/*
 * Handles API errors in the login scope. An unauthorized error logs the user out, shows a login
 * prompt and stops the request; every other error returns Skip.
 */
package com.yy.myuko.shared.domain.login

import com.yy.myuko.api.interceptor.ApiExceptionHandler
import com.yy.myuko.api.interceptor.HandleResult
import com.yy.myuko.api.interceptor.SilentScope
import com.yy.myuko.api.response.ApiException
import com.yy.myuko.shared.domain.auth.usecase.LogoutUseCase

/**
 * 接口返回未登录（401）时：清掉本地会话并弹出“需要登录”，原请求中断。
 */
class LoginExceptionHandler(
    private val overlay: LoginOverlay,
    private val logoutUseCase: LogoutUseCase,
) : ApiExceptionHandler {
    override val scope: SilentScope = SilentScope.Login

    override suspend fun handle(e: ApiException): HandleResult {
        if (e !is ApiException.Unauthorized) return HandleResult.Skip
        // Logout runs first, so the session is cleared before the prompt appears.
        logoutUseCase()
        // The server's message is used when it has non-blank text; otherwise a fixed default text
        // is shown.
        overlay.show(LoginEvent.Generic(message = e.message?.takeIf { it.isNotBlank() } ?: "登录已失效，请重新登录"))
        return HandleResult.Abort
    }
}
