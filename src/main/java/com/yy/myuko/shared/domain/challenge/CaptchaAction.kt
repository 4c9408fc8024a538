package com.yy.myuko.shared.domain.challenge

/**
 * Sealed, so a when over actions is exhaustive; only an x coordinate is sent.
 */
sealed class CaptchaAction {
    /** 点选滑块验证码，用户点击了某个位置 */
    data class SubmitPosition(
        val captchaId: String,
        val x: Int,
    ) : CaptchaAction()

    /** The user closed the captcha. */
    data object Close : CaptchaAction()
}
