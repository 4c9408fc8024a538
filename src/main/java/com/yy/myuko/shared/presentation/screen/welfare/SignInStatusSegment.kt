package com.yy.myuko.shared.presentation.screen.welfare

/**
 * A chunk of text, optionally emphasized.
 */
data class SignInStatusSegment(
    val text: String,
    val emphasized: Boolean,
)
