/*
 * Checks that PasswordValidator returns the first failing rule, in a fixed order: length, then
 * spaces, then letter, number and special character. It also checks that the default policy only
 * enforces a six-character minimum and plain spaces.
 */
package com.yy.myuko.shared.domain.auth

import arrow.core.left
import arrow.core.right
import com.yy.myuko.shared.domain.auth.error.PasswordValidationError
import com.yy.myuko.shared.domain.auth.model.PasswordPolicy
import com.yy.myuko.shared.domain.auth.util.PasswordValidator
import org.junit.Assert.assertEquals
import org.junit.Test

class PasswordValidatorTest {
    /**
     * Length must be 8 to 12, with at least one letter, number and special character.
     */
    private val strict = PasswordPolicy(minLength = 8, maxLength = 12, requireLetter = true, requireNumber = true, requireSpecial = true)

    @Test
    fun firstFailingRuleWinsInPolicyOrder() {
        // "a b" also has a space, but length is checked first.
        assertEquals(PasswordValidationError.TooShort(8).left(), PasswordValidator.validate("a b", strict))
        // Thirteen characters, one over the maximum.
        assertEquals(PasswordValidationError.TooLong(12).left(), PasswordValidator.validate("abcdefgh12345", strict))
        // Nine characters, so length passes and the space is reported.
        assertEquals(PasswordValidationError.ContainsSpace.left(), PasswordValidator.validate("abc 1234!", strict))
        assertEquals(PasswordValidationError.MissingLetter.left(), PasswordValidator.validate("12345678!", strict))
        assertEquals(PasswordValidationError.MissingNumber.left(), PasswordValidator.validate("abcdefgh!", strict))
        assertEquals(PasswordValidationError.MissingSpecial.left(), PasswordValidator.validate("abcd1234", strict))
        assertEquals(Unit.right(), PasswordValidator.validate("abcd1234!", strict))
    }

    @Test
    fun defaultPolicyOnlyChecksLengthAndPlainSpaces() {
        // Digits alone pass, so the default needs no letter or special character.
        assertEquals(Unit.right(), PasswordValidator.validate("123456", PasswordPolicy.Default))
        // A tab is not counted as a space.
        assertEquals(Unit.right(), PasswordValidator.validate("abc\tdef", PasswordPolicy.Default))
        // Five characters fails with the default minimum of 6.
        assertEquals(PasswordValidationError.TooShort(6).left(), PasswordValidator.validate("12345", PasswordPolicy.Default))
    }
}
