/*
 * Models review operation failures as a sealed set, so callers can match exhaustively on the two
 * cases, each carrying a message.
 */
package com.yy.myuko.shared.domain.review.error

sealed interface ReviewOperationError {
    val message: String

    data class AuthenticationRequired(
        override val message: String,
    ) : ReviewOperationError

    data class Failed(
        override val message: String,
        val writeResultUncertain: Boolean,
    ) : ReviewOperationError
}
