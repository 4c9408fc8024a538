package com.yy.myuko.shared.data.account

import com.russhwolf.settings.Settings
import com.yy.myuko.shared.data.auth.AuthSessionManager
import com.yy.myuko.shared.domain.auth.model.LoginState
import kotlinx.coroutines.flow.Flow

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

/**
 * Caches that belong to one account. The owner the caches were last filled for is kept in the
 * "account_cache_scope" settings; when the login state resolves to another owner, every registered
 * cache is cleared once.
 */
class AccountScopedCacheRegistry(settingsFactory: Settings.Factory) {
    private val settings = settingsFactory.create("account_cache_scope")
    private val caches = mutableListOf<Pair<String, () -> Unit>>()

    fun register(name: String, clear: () -> Unit) {
        synchronized(caches) { caches += name to clear }
    }

    /** Follows [loginState]; an Unknown state is skipped. Suspends while the flow lives. */
    suspend fun clearOnAccountChange(loginState: Flow<LoginState>, log: (String) -> Unit) {
        loginState.collect { state ->
            if (state is LoginState.Unknown) return@collect
            val owner = AccountOwnerKey.of(state)
            val last = settings.getStringOrNull(KEY_OWNER)
            if (last != null && last != owner) {
                synchronized(caches) { caches.toList() }.forEach { (name, clear) ->
                    val ok = runCatching(clear).isSuccess
                    log("account_cache_cleared name=$name ok=$ok")
                }
            }
            if (last != owner) settings.putString(KEY_OWNER, owner)
        }
    }

    private companion object {
        const val KEY_OWNER = "owner"
    }
}
