/*
 * Checks that `AuthStartupGateTrace` times how long the login state stays Unknown. It emits a
 * single line when the state first resolves.
 */
package com.yy.myuko.shared.presentation.app

import com.yy.myuko.shared.domain.auth.model.LoginState
import org.junit.Assert.assertEquals
import org.junit.Test

class AuthStartupGateTraceTest {
    @Test
    fun measuresTheUnknownGateOnceFromFirstSightToResolution() {
        var now = 120L
        val lines = mutableListOf<String>()
        val trace = AuthStartupGateTrace(elapsedMillis = { now }, emit = { lines += it })
        trace.onLoginState(LoginState.Unknown)
        now = 470L
        // The gate was first seen Unknown at 120 ms and resolved at 470 ms, so it lasted 470 − 120
        // = 350 ms.
        trace.onLoginState(LoginState.LoggedIn(userId = "u1"))
        // A later state change adds no second line.
        trace.onLoginState(LoginState.LoggedOut)
        assertEquals(listOf("auth_gate_unknown_ms=350 result=logged_in blocked=true"), lines)
    }
}
