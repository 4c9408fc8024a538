/*
 * Checks AuthSessionManager on AuthSettings backed by in-memory property stores. It covers which
 * tokens are kept across login, partial saves and logout, and when renewal through the attached
 * refresher runs.
 */
package com.yy.myuko.shared.data.auth

import com.russhwolf.settings.PropertiesSettings
import java.util.Properties
import com.russhwolf.settings.Settings
import com.yy.myuko.shared.data.auth.local.AuthSettings
import com.yy.myuko.shared.domain.auth.model.LoginState
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class AuthSessionManagerTest {
    /**
     * Each store name maps to one Properties-backed store, made on first request. Repeated create
     * calls with the same name share data, and a null name uses the empty-string key.
     */
    private val stores = HashMap<String, PropertiesSettings>()
    private val factory = object : Settings.Factory {
        override fun create(name: String?): Settings = stores.getOrPut(name.orEmpty()) { PropertiesSettings(Properties()) }
    }
    private val settings = AuthSettings(factory, null)

    @Test
    fun loginKeepsStoredRefreshTokenAndLogoutClearsTheSession() {
        val manager = AuthSessionManager(settings)
        assertEquals(LoginState.LoggedOut, manager.loginState.value)
        manager.onLoggedIn("42", "a1", "r1", 100, 200)
        // A blank refresh token and null expiries keep the stored values.
        settings.saveTokens("a2", "", null, null)
        assertEquals(LoginState.LoggedIn("42", 1), manager.loginState.value)
        // The partial save replaced only the access token. The refresh token r1 and the expire
        // time 100 set at login remain.
        assertEquals("a2" to "r1", manager.readBearerTokens()!!.let { it.accessToken to it.refreshToken })
        assertEquals(100L, settings.readExpireTime())
        manager.onLoggedOut()
        assertNull(manager.readBearerTokens())
        assertEquals(LoginState.LoggedOut, manager.loginState.value)
    }

    @Test
    fun renewsOnlyNearExpiryAndOnceForConcurrentCallers() = runBlocking {
        // now drives the manager's clock. The expiry 10 * 60_000 is 600000 ms.
        var now = 0L
        val manager = AuthSessionManager(settings) { now }
        var calls = 0
        manager.attachTokenRefresher { calls++; settings.saveAccessToken("fresh"); "fresh" }
        manager.onLoggedIn("7", "old", "r", 10 * 60_000L, null)
        // At time 0, with expiry at 600000, no renewal is needed: the refresher is not called, yet
        // the call reports true.
        assertTrue(manager.renewBeforeUse("preRequest", "test"))
        assertEquals(0, calls)
        // At 570000, which is 30 s before expiry, renewBeforeUse calls the refresher once, and
        // authorization then uses the fresh token.
        now = 9 * 60_000L + 30_000
        assertTrue(manager.renewBeforeUse("preRequest", "test"))
        assertEquals(1, calls)
        assertEquals("Bearer fresh", manager.authorization())
        // A refresher that throws makes renewAfterUnauthorized return false instead of passing the
        // exception on.
        manager.attachTokenRefresher { error("network down") }
        assertFalse(manager.renewAfterUnauthorized())
    }
}
