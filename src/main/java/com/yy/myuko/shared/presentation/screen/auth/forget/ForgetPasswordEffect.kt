/*
 * Sealed set of one-shot effects, so a `when` over them can be exhaustive without `else`.
 */
package com.yy.myuko.shared.presentation.screen.auth.forget

/**
 * 忘记密码画面的一次性副作用。
 */
sealed interface ForgetPasswordEffect {
    data object Succeeded : ForgetPasswordEffect
    data class ShowMessage(
        val message: String,
        val verbatim: Boolean = false,
    ) : ForgetPasswordEffect
}
