/*
 * Fetches the user status and, if the login session and request generation passed in are still
 * current, updates the bind-email button and auto-prompt; a failure only marks the failure
 * cooldown.
 */
package com.yy.myuko.shared.presentation.screen.main.me

import com.yy.myuko.shared.domain.auth.model.LoginState

/**
 * 拉取用户状态并应用绑定邮箱提示。
 */
internal suspend fun loadUserStatusAndApply(
    model: MeViewModel,
    force: Boolean,
    loginSession: LoginState,
    requestGeneration: Long,
) {
    if (force) {
        model.getUserStatusUseCase.invalidate()
    }
    // The currency check below runs after this suspend call returns, so a logout or a newer
    // request during the fetch causes the result to be discarded.
    val result = model.getUserStatusUseCase.invoke()
    // The cooldown, the bind-email state and the prompt are touched only by the current session and
    // generation.
    val stillCurrent = model.authRepository.loginState.value == loginSession &&
        model.userStatusRequestGeneration == requestGeneration
    result.onLeft { if (stillCurrent) model.userStatusFailureCooldown.markFailed() }
    result.onRight { status ->
        if (!stillCurrent) return@onRight
        model.userStatusFailureCooldown.reset()
        model.updateState { it.copy(showBindEmailBtn = status.needBindEmail) }
        model.bindEmailOverlay.requestAutoPrompt(status.needBindEmail) { model.loadUserStatus(true) }
    }
}
