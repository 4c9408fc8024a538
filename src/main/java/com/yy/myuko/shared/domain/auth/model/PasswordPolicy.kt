/*
 * Describes password rules; Default uses every default: minLength 6, maxLength 32, and no letter,
 * number or special-character requirement.
 */
package com.yy.myuko.shared.domain.auth.model

data class PasswordPolicy(
    val minLength: Int = 6,
    val maxLength: Int = 32,
    val requireLetter: Boolean = false,
    val requireNumber: Boolean = false,
    val requireSpecial: Boolean = false,
) {
    companion object {
        val Default: PasswordPolicy = PasswordPolicy()
    }
}
