/*
 * Immutable value for one account session; the defaults describe a logged-out session.
 */
package com.yy.myuko.shared.presentation.report

data class AccountSessionSnapshot(
    val accountId: String = "",
    val generation: Long = 0L,
    val isLoggedIn: Boolean = false,
    val authenticationGeneration: Long = 0L,
)
