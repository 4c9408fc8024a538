package com.yy.myuko.shared.presentation.screen.reset

/** Reset-password copy the reset screen shows as is; [ToastMessage] passes it through unchanged. */
sealed class ResetPasswordError(val message: String) {
    /** The request did not reach the server. */
    object NetworkError : ResetPasswordError("网络异常，请检查网络后重试")
}
