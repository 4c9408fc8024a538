/*
 * Closed set of reasons a password can fail a strength check. Length failures carry the limit so
 * a message can show it, while the remaining failures carry no data and are single objects.
 */
package com.yy.myuko.shared.domain.auth.error

/** 密码强度校验错误。 */
sealed interface PasswordValidationError {
    /**
     * Minimum length the check required; stored as given with no range check, so zero or
     * negative values are kept. TooShort(8) differs from TooShort(6).
     */
    data class TooShort(val minLength: Int) : PasswordValidationError

    /**
     * Maximum length the check allowed, stored unvalidated like the minimum in TooShort.
     */
    data class TooLong(val maxLength: Int) : PasswordValidationError

    data object MissingNumber : PasswordValidationError

    data object MissingLetter : PasswordValidationError

    data object MissingSpecial : PasswordValidationError

    data object ContainsSpace : PasswordValidationError
}
