package com.yy.myuko.shared.presentation.navigation

import com.yy.myuko.core.ui.navigation.NavGuard
import com.yy.myuko.core.ui.navigation.NavRouter
import com.yy.myuko.shared.domain.auth.AuthRepository
import com.yy.myuko.shared.domain.auth.model.LoginState
import com.yy.myuko.shared.domain.login.LoginEvent
import com.yy.myuko.shared.domain.login.LoginOverlay

/**
 * Holds back a [RequiresLogin] route while nobody is signed in, and asks for a login through
 * [loginOverlay] with the route's message instead.
 */
class AuthNavGuard(
    private val authRepository: AuthRepository,
    private val loginOverlay: LoginOverlay,
) : NavGuard {
    override fun shouldProceed(route: NavRouter): Boolean {
        if (route !is RequiresLogin) return true
        if (authRepository.loginState.value is LoginState.LoggedIn) return true
        loginOverlay.show(LoginEvent.Generic(route.loginMessage))
        return false
    }
}
