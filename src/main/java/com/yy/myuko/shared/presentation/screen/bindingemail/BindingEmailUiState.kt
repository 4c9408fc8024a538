package com.yy.myuko.shared.presentation.screen.bindingemail

import com.yy.myuko.shared.domain.challenge.CaptchaUiState
import com.yy.myuko.shared.presentation.screen.auth.SendCodeUiState

/**
 * Single-state UI for the email binding form.
 *
 * The email is stored as two pieces (user prefix + selected suffix index)
 * rather than one TextField, so the user picks the suffix from a list.
 */
data class BindingEmailUiState(
    val emailPrefix: String = "",
    private val emailSuffixIndex: Int = 0,
    val emailSuffixes: List<String> = DEFAULT_EMAIL_SUFFIXES,
    /** User-typed captcha digits. Masked in [toString]. */
    val captcha: String = "",
    private val showSuffixDropdown: Boolean = false,
    val isSubmitting: Boolean = false,
    /** Throttle state for sending the email captcha. */
    val sendCodeUiState: SendCodeUiState = SendCodeUiState.Ready.Idle,
    /** State of the captcha overlay. */
    private val captchaUiState: CaptchaUiState = CaptchaUiState.Idle,
) {
    /**
     * An out-of-range suffix index adds nothing. For example, prefix "abc" with index 99 gives
     * "abc".
     */
    val fullEmail: String get() = "$emailPrefix${emailSuffixes.getOrElse(emailSuffixIndex) { "" }}"
    val currentSuffix: String get() = emailSuffixes.getOrElse(emailSuffixIndex) { "" }
    /**
     * isNotBlank rejects whitespace-only prefixes. The prefix gets no other format check.
     */
    val isEmailPrefixValid: Boolean get() = emailPrefix.isNotBlank()
    /**
     * The captcha needs exactly six characters, all digits, so "12345a" and "1234567" both fail.
     * isDigit also accepts non-ASCII digits.
     */
    val isCaptchaValid: Boolean get() = captcha.length == 6 && captcha.all { it.isDigit() }

    /** Remaining cooldown seconds (0 when not in [SendCodeUiState.Cooldown]). */
    val captchaCountdown: Int
        get() = (sendCodeUiState as? SendCodeUiState.Cooldown)?.remainingSeconds ?: 0

    /**
     * Both Sending and Cooldown block canSendCaptcha. A Cooldown with 0 seconds left counts as no
     * cooldown.
     */
    val isCaptchaSending: Boolean get() = sendCodeUiState is SendCodeUiState.Sending

    /**
     * Gate for tapping the send-captcha button. Requires:
     *  - valid email prefix,
     *  - no cooldown,
     *  - not currently sending.
     */
    val canSendCaptcha: Boolean
        get() = isEmailPrefixValid &&
            captchaCountdown == 0 &&
            !isCaptchaSending

    /**
     * isLoading mirrors isSubmitting, so a submit already in flight blocks another.
     */
    val canSubmit: Boolean get() = isEmailPrefixValid && isCaptchaValid && !isLoading
    val isLoading: Boolean get() = isSubmitting

    // The captcha is masked so it never shows up in logs.
    override fun toString(): String =
        "BindingEmailUiState(emailPrefix=$emailPrefix, emailSuffixIndex=$emailSuffixIndex, " +
            "emailSuffixes=$emailSuffixes, captcha=***, showSuffixDropdown=$showSuffixDropdown, " +
            "isSubmitting=$isSubmitting, sendCodeUiState=$sendCodeUiState, captchaUiState=$captchaUiState)"

    companion object {
        /**
         * The default emailSuffixIndex is 0, so the first entry here is the initial suffix.
         */
        private val DEFAULT_EMAIL_SUFFIXES = listOf(
            "@qq.com",
            "@126.com",
            "@139.com",
            "@163.com",
            "@foxmail.com",
            "@gmail.com",
            "@hotmail.com",
            "@icloud.com",
            "@live.com",
            "@outlook.com",
            "@protonmail.com",
            "@sina.com",
            "@sohu.com",
            "@yahoo.com",
            "@yeah.net",
        )
    }
}
