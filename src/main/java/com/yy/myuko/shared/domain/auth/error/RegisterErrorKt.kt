/*
 * Turns failures from the registration flow into RegisterError values that carry a user-facing
 * message. The DomainError mapper handles only HTTP failures in detail: it checks exact status
 * codes first, then scans the lowercased description for keywords, and wraps everything else as
 * Generic. The PasswordValidationError mapper copies the length limit into the matching case. The
 * private code set and keyword lists at the end of the file drive the HTTP branch.
 */
@file:JvmName("RegisterErrorKt")

package com.yy.myuko.shared.domain.auth.error

import com.yy.myuko.business.base.error.DomainError
import com.yy.myuko.business.base.error.toGenericError

/**
 * 将领域错误 [DomainError] 映射为 [RegisterError]。
 *
 * 先按 HTTP 错误码分类，再按描述中的关键词兜底：
 *  - 409 → [RegisterError.EmailAlreadyRegistered]
 *  - 4301 验证码错 → [RegisterError.InvalidCaptcha]
 *  - 4302 验证码过期 → [RegisterError.InvalidCaptcha]（过期文案）
 *  - 4303 邀请码不可用 → [RegisterError.InvalidInviteCode]
 *  - 4304/4305/4306/4307/422 → 通用
 *  - 关键词兜底：邀请码 → 验证码 → 已注册
 *  - 400 → [RegisterError.InvalidCaptcha]
 */
fun DomainError.toRegisterError(): RegisterError = when (this) {
    is DomainError.Network.Http -> {
        // The description is lowercased so the lowercase English keywords also match mixed-case
        // text, such as "Captcha" matching "captcha".
        val d = description.lowercase()
        when {
            code == 409 -> RegisterError.EmailAlreadyRegistered
            code == 4301 ->
                RegisterError.InvalidCaptcha("验证码不对，请核对后再输入")
            code == 4302 ->
                RegisterError.InvalidCaptcha("验证码已过期，请重新获取")
            code == 4303 -> RegisterError.InvalidInviteCode
            // This runs before the keyword scan, so a 4305 whose description mentions "验证码" still
            // becomes Generic and not InvalidCaptcha.
            code in REGISTER_SERVER_REASON_CODES -> RegisterError.Generic(this.toGenericError())
            // Invite keywords are tested first, so a description that mentions both "邀请码" and
            // "验证码" maps to InvalidInviteCode.
            INVITE_KEYWORDS.any(d::contains) -> RegisterError.InvalidInviteCode
            CAPTCHA_KEYWORDS.any(d::contains) ->
                RegisterError.InvalidCaptcha("验证码不对，请核对后再输入")
            REGISTERED_KEYWORDS.any(d::contains) -> RegisterError.EmailAlreadyRegistered
            // Because this runs after the keyword scan, a 400 whose description contains "already"
            // becomes EmailAlreadyRegistered.
            code == 400 -> RegisterError.InvalidCaptcha("验证码不对，请核对后再输入")
            else -> RegisterError.Generic(this.toGenericError())
        }
    }
    else -> RegisterError.Generic(this.toGenericError())
}

/**
 * 将密码规则错误 [PasswordValidationError] 映射为注册领域 case。
 *
 * 长度错误用 [RegisterError.PasswordTooShort]/[RegisterError.PasswordTooLong] 携带阈值，
 * 其余规则错误一一映射为对应文案 case。
 */
fun PasswordValidationError.toRegisterError(): RegisterError = when (this) {
    is PasswordValidationError.TooShort -> RegisterError.PasswordTooShort(minLength)
    is PasswordValidationError.TooLong -> RegisterError.PasswordTooLong(maxLength)
    PasswordValidationError.ContainsSpace -> RegisterError.PasswordContainsSpace
    PasswordValidationError.MissingLetter -> RegisterError.PasswordMissingLetter
    PasswordValidationError.MissingNumber -> RegisterError.PasswordMissingNumber
    PasswordValidationError.MissingSpecial -> RegisterError.PasswordMissingSpecial
}

// 按通用错误处理的服务端错误码。
private val REGISTER_SERVER_REASON_CODES = setOf(4304, 4305, 4306, 4307, 422)

// 服务端"已注册"场景描述中的关键词。
private val REGISTERED_KEYWORDS = listOf("已注册", "已存在", "已被注册", "already")

// 邀请码失败原因兜底关键词。
private val INVITE_KEYWORDS = listOf("邀请码", "invit")

// 验证码失败原因兜底关键词。
private val CAPTCHA_KEYWORDS = listOf("验证码", "captcha", "verif")
