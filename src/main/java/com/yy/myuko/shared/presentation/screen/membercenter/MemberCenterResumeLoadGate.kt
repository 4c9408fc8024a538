package com.yy.myuko.shared.presentation.screen.membercenter

/**
 * Decides whether an ON_RESUME should reload the member centre: the first resume follows the
 * entry load and is skipped, every later one (coming back to the page) reloads.
 */
class MemberCenterResumeLoadGate {
    private var firstResumeSeen = false

    fun shouldLoadOnResume(): Boolean {
        if (!firstResumeSeen) {
            firstResumeSeen = true
            return false
        }
        return true
    }
}
