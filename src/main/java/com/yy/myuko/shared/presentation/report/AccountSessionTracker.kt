/*
 * Tracks the latest account session as an atomic snapshot so callers can tell whether a request
 * started under that session still applies. A caller saves snapshot() when a request starts,
 * passes each new LoginState to update(), and later calls isCurrent() with the saved snapshot.
 */
package com.yy.myuko.shared.presentation.report

import com.yy.myuko.shared.domain.auth.model.LoginState
import kotlinx.atomicfu.atomic

class AccountSessionTracker(
    initialState: LoginState,
) {
    private val current = atomic(
        AccountSessionSnapshot(
            accountId = initialState.accountId(),
            isLoggedIn = initialState is LoginState.LoggedIn,
            authenticationGeneration = initialState.authenticationGeneration(),
        ),
    )

    /**
     * True only if no identity change happened since requestSession was taken, because the
     * generation is compared too, and loginState still matches it. For example, logout then login
     * as the same user moves the generation from 0 to 2, so an old request fails.
     */
    fun isCurrent(
        requestSession: AccountSessionSnapshot,
        loginState: LoginState,
    ): Boolean =
        current.value == requestSession &&
            loginState.accountId() == requestSession.accountId &&
            (loginState is LoginState.LoggedIn) == requestSession.isLoggedIn &&
            loginState.authenticationGeneration() == requestSession.authenticationGeneration

    fun snapshot(): AccountSessionSnapshot = current.value

    fun update(loginState: LoginState) {
        val nextAccountId = loginState.accountId()
        val nextIsLoggedIn = loginState is LoginState.LoggedIn
        val nextAuthenticationGeneration = loginState.authenticationGeneration()
        // Bumps the generation only when the session identity actually changes.
        do {
            val currentSession = current.value
            if (
                currentSession.accountId == nextAccountId &&
                currentSession.isLoggedIn == nextIsLoggedIn &&
                currentSession.authenticationGeneration == nextAuthenticationGeneration
            ) {
                return
            }
            // The generation counts identity changes since construction, starting from 0.
            val nextSession = AccountSessionSnapshot(
                accountId = nextAccountId,
                generation = currentSession.generation + 1L,
                isLoggedIn = nextIsLoggedIn,
                authenticationGeneration = nextAuthenticationGeneration,
            )
        } while (!current.compareAndSet(currentSession, nextSession))
    }
}

/**
 * Logged-out states map to an empty id and authentication generation 0, which match the snapshot
 * defaults.
 */
private fun LoginState.accountId(): String = (this as? LoginState.LoggedIn)?.userId.orEmpty()

private fun LoginState.authenticationGeneration(): Long =
    (this as? LoginState.LoggedIn)?.sessionGeneration ?: 0L
