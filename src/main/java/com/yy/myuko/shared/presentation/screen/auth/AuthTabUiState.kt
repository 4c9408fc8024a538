/*
 * Lists the two auth tabs, each paired with a Chinese label string.
 */
package com.yy.myuko.shared.presentation.screen.auth

import kotlinx.serialization.Serializable

@Serializable
enum class AuthTabUiState(val type: String) {
    Login("登录"),
    Register("注册")
}
