/*
 * Checks a password against a PasswordPolicy in a fixed order (length bounds, spaces, then
 * whichever letter, digit and special-character rules the policy turns on) and returns Left with
 * the first rule that fails, or Right(Unit) if all pass; the special-character test relies on
 * isSpecialPasswordChar.
 */
package com.yy.myuko.shared.domain.auth.util

import arrow.core.Either
import arrow.core.raise.either
import com.yy.myuko.shared.domain.auth.error.PasswordValidationError
import com.yy.myuko.shared.domain.auth.model.PasswordPolicy

/**
 * 密码校验器。按 [PasswordPolicy] 逐条检查并短路返回第一条违规。
 */
object PasswordValidator {

    fun validate(
        password: String,
        policy: PasswordPolicy,
    ): Either<PasswordValidationError, Unit> = either {
        // Length counts UTF-16 code units, so a character outside the Basic Multilingual Plane,
        // such as an emoji, counts as two.
        if (password.length < policy.minLength) {
            raise(PasswordValidationError.TooShort(policy.minLength))
        }
        if (password.length > policy.maxLength) {
            raise(PasswordValidationError.TooLong(policy.maxLength))
        }
        // Only the plain space character is rejected here; tabs and other whitespace pass this
        // check.
        if (password.any { it == ' ' }) {
            raise(PasswordValidationError.ContainsSpace)
        }
        if (policy.requireLetter && password.none { it.isLetter() }) {
            raise(PasswordValidationError.MissingLetter)
        }
        if (policy.requireNumber && password.none { it.isDigit() }) {
            raise(PasswordValidationError.MissingNumber)
        }
        if (policy.requireSpecial && password.none { isSpecialPasswordChar(it) }) {
            raise(PasswordValidationError.MissingSpecial)
        }
    }
}

/** 特殊字符：ASCII 可见符号（如 !@#）；字母、数字与空白都不算。 */
internal fun isSpecialPasswordChar(c: Char): Boolean =
    c in '!'..'/' || c in ':'..'@' || c in '['..'`' || c in '{'..'~'
