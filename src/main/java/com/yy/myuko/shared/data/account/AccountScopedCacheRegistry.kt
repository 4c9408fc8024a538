package com.yy.myuko.shared.data.account

import com.yy.myuko.shared.data.auth.AuthSessionManager
import com.yy.myuko.shared.domain.auth.model.LoginState

/**
 * With no session manager, every call yields "guest". Otherwise the login state is read on
 * each call, so the key follows login and logout.
 */
fun accountOwnerKeyProvider(authSessionManager: AuthSessionManager?): () -> String {
    if (authSessionManager == null) return { "guest" }
    return { AccountOwnerKey.of(authSessionManager.loginState.value) }
}

/**
 * Returns null for a missing manager or for any state other than LoggedIn.
 */
fun accountUserIdProvider(authSessionManager: AuthSessionManager?): () -> String? {
    if (authSessionManager == null) return { null }
    // Other login states map to null rather than failing the cast.
    return { (authSessionManager.loginState.value as? LoginState.LoggedIn)?.userId }
}
