/*
 * Checks `AccountSessionTracker`, which bumps a generation counter only when the user or the
 * session generation changes. `isCurrent` lets a request made under one snapshot be judged stale
 * against a later login state.
 */
package com.yy.myuko.shared.presentation.report

import com.yy.myuko.shared.domain.auth.model.LoginState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class AccountSessionTrackerTest {
    @Test
    fun generationMovesOnlyWhenTheSessionIdentityChanges() {
        val tracker = AccountSessionTracker(LoginState.LoggedOut)
        val loggedOut = tracker.snapshot()
        // Unknown does not change the snapshot taken while logged out.
        tracker.update(LoginState.Unknown)
        assertEquals(loggedOut, tracker.snapshot())

        val login = LoginState.LoggedIn(userId = "u1", sessionGeneration = 3L)
        tracker.update(login)
        val session = tracker.snapshot()
        // The first login is generation 1: user u1, logged in, session generation 3.
        assertEquals(AccountSessionSnapshot("u1", 1L, true, 3L), session)
        assertTrue(tracker.isCurrent(session, login))
        // The same user with a new authentication is a new session; the old request is stale.
        assertFalse(tracker.isCurrent(session, login.copy(sessionGeneration = 4L)))
        tracker.update(login.copy(sessionGeneration = 4L))
        assertFalse(tracker.isCurrent(session, login.copy(sessionGeneration = 4L)))
        // The update with session generation 4 moved the counter from 1 to 2.
        assertEquals(2L, tracker.snapshot().generation)
    }
}
