/*
 * Records the session's identity so it can later be compared with a live identity.
 */
package com.yy.myuko.shared.presentation.screen.bindingemail

data class BindEmailSessionSnapshot(
    private val authenticatedUserId: String?,
    val promptUserId: String,
    private val sessionGeneration: Long,
) {
    /**
     * Both the user id and the generation must match, so a null identity never matches: null never
     * equals the Long generation.
     */
    internal fun matches(identity: BindEmailAuthSessionIdentity?): Boolean =
        identity?.userId == authenticatedUserId &&
            identity?.sessionGeneration == sessionGeneration
}
