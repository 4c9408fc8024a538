/*
 * Watches session invalidations and, for refresh or server rejections, sends the user to the login
 * route, shows any account notice, then acknowledges the invalidation. Each emission goes through
 * these steps in that order before the next one is collected.
 */
package com.yy.myuko.shared.presentation.app

import com.yy.myuko.core.ui.foundation.overlay.OnceOverlay
import com.yy.myuko.core.ui.navigation.MyukoNavigator
import com.yy.myuko.shared.domain.auth.model.SessionInvalidationReason
import com.yy.myuko.shared.domain.auth.usecase.AcknowledgeSessionInvalidationUseCase
import com.yy.myuko.shared.domain.auth.usecase.ObserveSessionInvalidationsUseCase
import com.yy.myuko.shared.domain.login.LoginEvent
import com.yy.myuko.shared.presentation.navigation.AuthRouter

class AppSessionNavigationCoordinator(
    private val observeSessionInvalidations: ObserveSessionInvalidationsUseCase,
    private val acknowledgeSessionInvalidation: AcknowledgeSessionInvalidationUseCase,
    private val navigator: MyukoNavigator,
    private val accountNotice: OnceOverlay<LoginEvent>,
) {
    /** 会话失效时跳转登录页、提示账号通知并确认该失效 */
    suspend fun observe() {
        // observe returns only when the invalidation flow completes, so it occupies its calling
        // coroutine for as long as the flow stays active.
        observeSessionInvalidations().collect { invalidation ->
            when (invalidation.reason) {
                SessionInvalidationReason.RefreshRejected,
                SessionInvalidationReason.ServerRejected,
                -> {
                    navigator.navigate(AuthRouter.Login) {
                        // If Login is already on top of the back stack, no second copy is pushed.
                        launchSingleTop = true
                    }
                    // A null notice just skips the overlay; navigation and acknowledgement still
                    // happen.
                    invalidation.accountNoticeFor()
                        ?.let(accountNotice::show)
                    // Runs last, after the navigation and the notice have been issued.
                    acknowledgeSessionInvalidation.invoke(invalidation)
                }
            }
        }
    }
}
