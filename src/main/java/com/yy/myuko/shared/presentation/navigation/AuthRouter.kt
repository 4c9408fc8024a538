package com.yy.myuko.shared.presentation.navigation

import com.yy.myuko.core.ui.navigation.MyukoNavigator
import com.yy.myuko.core.ui.navigation.NavRouter
import com.yy.myuko.shared.presentation.screen.auth.AuthTabUiState
import kotlinx.serialization.Serializable

/** Sign-in and registration, opened on [initialTab]. */
@Serializable
data class AuthRouter private constructor(val initialTab: AuthTabUiState = AuthTabUiState.Login) : NavRouter {
    companion object {
        val Login = AuthRouter(AuthTabUiState.Login)
    }
}

/** Leaving the auth page, after success or back. */
internal fun exitAuth(navigator: MyukoNavigator): () -> Unit = { navigator.navigateUp() }

/** "Forgot password" on the auth page. */
internal fun authForgetPasswordAction(navigator: MyukoNavigator): () -> Unit = { navigator.navigate(ForgetPasswordRouter) }

/** The user agreement or, when true, the privacy policy, from the auth page. */
internal fun authAgreementAction(navigator: MyukoNavigator): (Boolean) -> Unit =
    { privacy -> navigator.navigate(AgreementRouter(privacy)) }
