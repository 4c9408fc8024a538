package com.yy.myuko.shared.presentation.screen.bindingemail

/**
 * User intents sent from the email binding form.
 */
sealed interface BindingEmailAction {
    data class EmailPrefixChanged(val prefix: String) : BindingEmailAction
    /**
     * This is an index into BindingEmailUiState.emailSuffixes. An out-of-range index gives an
     * empty suffix.
     */
    data class SuffixSelected(val index: Int) : BindingEmailAction
    data object SendCaptcha : BindingEmailAction
    data class CaptchaChanged(val captcha: String) : BindingEmailAction {
        // The captcha is masked so it never shows up in logs.
        override fun toString(): String = "CaptchaChanged(captcha=***)"
    }
    data object CloseCaptcha : BindingEmailAction
    data object Submit : BindingEmailAction

    /** Wipe form state. */
    data object Reset : BindingEmailAction

    /** User chose not to be reminded about binding an email again. */
    data object DismissPermanently : BindingEmailAction

    data object Back : BindingEmailAction
}
