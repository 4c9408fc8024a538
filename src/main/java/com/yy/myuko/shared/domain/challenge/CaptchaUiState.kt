/*
 * A sealed hierarchy models the slider captcha screen as a sequence of states: Idle, Loading for a
 * challenge id, then one of the ShowingChallenge variants, then Succeed or Expired. Every
 * ShowingChallenge variant carries the images and the slider row, so the puzzle can stay on screen
 * while it is verified, fails, succeeds or reloads. Verifying, ShowingSucceed and ShowingFail also
 * hold the x the user submitted. ShowingSucceed and Succeed carry the challenge token, and both
 * override toString so that it prints as *** rather than the real value.
 */
package com.yy.myuko.shared.domain.challenge

import androidx.compose.runtime.Stable

/**
 * 验证码UI状态
 */
@Stable
sealed interface CaptchaUiState {
    /** 初始状态 */
    data object Idle : CaptchaUiState
    /** 加载中 */
    data class Loading(val challengeId: String) : CaptchaUiState

    /**
     * 展示验证码（并且可能处在成功或者失败）
     */
    sealed interface ShowingChallenge : CaptchaUiState {
        /**
         * These five members are declared once here, so UI code can read them from any
         * ShowingChallenge without matching on the concrete state.
         */
        val challengeId: String
        val captchaId: String
        val backgroundImage: String
        val sliderImage: String
        /**
         * The vertical placement of the slider image. The horizontal x is kept only on the states
         * that follow a submitted attempt: Verifying, ShowingSucceed and ShowingFail.
         */
        val sliderY: Int
    }

    /** 滑块验证码待展示 */
    data class ShowingIdle(
        override val challengeId: String,
        override val captchaId: String,
        override val backgroundImage: String,
        override val sliderImage: String,
        override val sliderY: Int
    ) : ShowingChallenge

    /** 滑块验证码展示验证中 */
    data class Verifying(
        override val challengeId: String,
        override val captchaId: String,
        val x: Int,
        override val backgroundImage: String,
        override val sliderImage: String,
        override val sliderY: Int
    ) : ShowingChallenge

    /** 滑块验证码展示验证成功 */
    data class ShowingSucceed(
        override val challengeId: String,
        override val captchaId: String,
        override val backgroundImage: String,
        override val sliderImage: String,
        override val sliderY: Int,
        val x: Int,
        val challengeToken: String
    ) : ShowingChallenge {
        // 令牌不写入日志输出
        override fun toString(): String =
            "ShowingSucceed(challengeId=$challengeId, captchaId=$captchaId, backgroundImage=$backgroundImage, " +
                "sliderImage=$sliderImage, sliderY=$sliderY, x=$x, challengeToken=***)"
    }

    /** 滑块验证码展示验证失败 */
    data class ShowingFail(
        override val challengeId: String,
        override val captchaId: String,
        override val backgroundImage: String,
        override val sliderImage: String,
        override val sliderY: Int,
        val x: Int
    ) : ShowingChallenge

    /** 滑块验证码展示重试中 */
    data class ShowingReloading(
        override val challengeId: String,
        override val captchaId: String,
        override val backgroundImage: String,
        override val sliderImage: String,
        override val sliderY: Int
    ) : ShowingChallenge

    /** 验证成功 */
    data class Succeed(val challengeToken: String) : CaptchaUiState {
        // 令牌不写入日志输出
        override fun toString(): String = "Succeed(challengeToken=***)"
    }
    /** 验证码已过期 */
    data object Expired : CaptchaUiState
}
