/*
 * Holds a validation message tied to one input key, shown only when that key is the current input.
 */
package com.yy.myuko.shared.presentation.screen.auth

import androidx.compose.runtime.Stable

@Stable
class AuthFieldError(
    val message: String,
    private val fieldKey: String,
    val toLogin: Boolean = false,
) {
    fun isShownFor(currentInputKey: String): Boolean = currentInputKey == fieldKey

    /**
     * Masks fieldKey so the key never appears in logged or printed output.
     */
    override fun toString(): String = "AuthFieldError(message=$message, fieldKey=***, toLogin=$toLogin)"

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AuthFieldError) return false
        return message == other.message && fieldKey == other.fieldKey && toLogin == other.toLogin
    }

    /**
     * Combines the same three fields as equals, so equal errors get equal hashes.
     */
    override fun hashCode(): Int = (message.hashCode() * 31 + fieldKey.hashCode()) * 31 + toLogin.hashCode()
}
