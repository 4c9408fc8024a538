/*
 * Checks a nickname after trimming its ends and returns the first failing rule as a ProfileError,
 * or Unit when it passes: empty, then too long, then any disallowed character.
 */
package com.yy.myuko.shared.domain.profile.usecase

import arrow.core.Either
import arrow.core.left
import arrow.core.right
import com.yy.myuko.shared.domain.profile.error.ProfileError

/**
 * 昵称规则：
 * 去首尾空格后：非空，长度 ≤ [MAX_LENGTH]，仅允许 字母/数字/部分标点/中文。
 */
class NicknameValidator {
    fun validate(nickname: String): Either<ProfileError, Unit> {
        val trimmed = nickname.trim()
        return when {
            trimmed.isBlank() -> ProfileError.NicknameEmpty.left()
            // Length counts UTF-16 units, so a 16-character nickname passes and a 17-character one
            // fails with the limit carried in the error.
            trimmed.length > MAX_LENGTH -> ProfileError.NicknameTooLong(MAX_LENGTH).left()
            !isNicknameValid(trimmed) -> ProfileError.NicknameInvalid.left()
            else -> Unit.right()
        }
    }

    private fun isNicknameValid(nickname: String): Boolean {
        for (ch in nickname) {
            val ok = ch.isLetterOrDigit() || ch in ALLOWED_PUNCTUATION || isChineseChar(ch)
            if (!ok) return false
        }
        return true
    }

    private fun isChineseChar(ch: Char): Boolean =
        ch in '一'..'鿿' || ch in '㐀'..'䶿'

    companion object {
        const val MAX_LENGTH = 16
        /**
         * Includes space and tab, so inner whitespace is accepted even though trim only strips the
         * ends.
         */
        private const val ALLOWED_PUNCTUATION = "_-.,!?;:()《》[]''\"\"*~ \t"
    }
}
