/*
 * Defines one-off auth screen effects: showing a message or navigating to main.
 */
package com.yy.myuko.shared.presentation.screen.auth

sealed interface AuthEffect {
    data class ShowMessage(
        val message: String,
        val succeed: Boolean = false,
        val verbatim: Boolean = false,
    ) : AuthEffect

    data object NavigateToMain : AuthEffect
}
