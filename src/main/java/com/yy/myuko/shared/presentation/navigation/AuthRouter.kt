package com.yy.myuko.shared.presentation.navigation

import com.yy.myuko.core.ui.navigation.NavRouter
import com.yy.myuko.shared.presentation.screen.auth.AuthTabUiState
import kotlinx.serialization.Serializable

/** 登录/注册页；[initialTab] 为打开时的标签页。 */
@Serializable
data class AuthRouter(val initialTab: AuthTabUiState = AuthTabUiState.Login) : NavRouter {
    companion object {
        val Login: AuthRouter = AuthRouter(AuthTabUiState.Login)
    }
}
