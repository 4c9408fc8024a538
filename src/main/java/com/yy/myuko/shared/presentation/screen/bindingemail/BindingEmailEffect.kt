package com.yy.myuko.shared.presentation.screen.bindingemail

/**
 * These are one-shot events, kept apart from the persistent BindingEmailUiState.
 */
sealed interface BindingEmailEffect {
    data class ShowToast(val message: String, val verbatim: Boolean = false) : BindingEmailEffect
    data object NavigateBack : BindingEmailEffect

    /** Fired after the email has been bound successfully. */
    data object BindSuccess : BindingEmailEffect

    /** Fired when the user chose not to be reminded again. */
    data object DismissPermanently : BindingEmailEffect
}
