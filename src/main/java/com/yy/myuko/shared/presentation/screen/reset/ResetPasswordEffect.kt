/*
 * Declares the change-password screen's one-shot effects and a FlowCollector that dispatches them:
 * each of the three navigation effects calls its matching callback, and ShowToast goes to the
 * toaster. The collector takes the toaster third among its four constructor arguments, so
 * positional callers must keep that order.
 */
package com.yy.myuko.shared.presentation.screen.reset

import com.yy.myuko.core.ui.foundation.widgets.toast.Toaster
import com.yy.myuko.core.ui.foundation.widgets.toast.showSucceedIfTrue
import kotlinx.coroutines.flow.FlowCollector

/** 修改密码页的一次性副作用。 */
sealed interface ResetPasswordEffect {
    data object NavigateBack : ResetPasswordEffect
    data object NavigateToForgotPassword : ResetPasswordEffect
    data object TryNavigateToLoginScreen : ResetPasswordEffect
    data class ShowToast(
        val message: String,
        val succeed: Boolean,
        val verbatim: Boolean = false,
    ) : ResetPasswordEffect
}

/** 把副作用交给导航回调与 [toaster]。 */
internal class ResetPassWordScreenSideEffectCollector(
    private val onBack: () -> Unit,
    private val onNavigateToForgetPassword: () -> Unit,
    private val toaster: Toaster,
    private val onNavigateToLoginScreen: () -> Unit,
) : FlowCollector<ResetPasswordEffect> {
    /**
     * Each of the four effect types has its own branch; ShowToast hands message and succeed to
     * showSucceedIfTrue.
     */
    override suspend fun emit(value: ResetPasswordEffect) {
        when (value) {
            ResetPasswordEffect.NavigateBack -> onBack()
            ResetPasswordEffect.NavigateToForgotPassword -> onNavigateToForgetPassword()
            ResetPasswordEffect.TryNavigateToLoginScreen -> onNavigateToLoginScreen()
            is ResetPasswordEffect.ShowToast -> toaster.showSucceedIfTrue(value.message, value.succeed)
        }
    }
}
