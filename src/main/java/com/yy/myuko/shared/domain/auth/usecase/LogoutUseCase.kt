/*
 * Runs an optional cleanup, then logs out through the repository.
 */
package com.yy.myuko.shared.domain.auth.usecase

import com.yy.myuko.shared.domain.auth.AuthRepository

/** 退出登录：先做附加的清理（[logoutTimeoutAction]，自带超时），再退出会话。 */
class LogoutUseCase(
    private val repository: AuthRepository,
    private val logoutTimeoutAction: suspend () -> Unit = {},
) {
    suspend operator fun invoke() {
        // runCatching discards any failure of the cleanup, so logout() still runs after it.
        runCatching { logoutTimeoutAction() }
        repository.logout()
    }
}
