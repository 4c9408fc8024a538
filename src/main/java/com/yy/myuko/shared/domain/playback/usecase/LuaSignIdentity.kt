/*
 * Builds the signing namespace string. For example, a logged-out user with no membership gives
 * "anon|m:-", and membership contributes only its hash code in hex.
 */
package com.yy.myuko.shared.domain.playback.usecase

import com.yy.myuko.shared.domain.auth.model.LoginState

/**
 * Lua 签名结果的身份命名空间：登录用户、会话代数与会员态任一变化，旧签名都不再复用。
 */
fun luaSignIdentity(loginState: LoginState?, membership: Any?): String {
    val login = when (loginState) {
        is LoginState.LoggedIn -> "u:${loginState.userId.orEmpty()}:${loginState.sessionGeneration}"
        LoginState.LoggedOut -> "anon"
        LoginState.Unknown, null -> "unknown"
    }
    return "$login|m:${membership?.hashCode()?.toUInt()?.toString(16) ?: "-"}"
}
