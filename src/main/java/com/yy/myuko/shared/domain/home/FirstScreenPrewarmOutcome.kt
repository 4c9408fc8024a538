/*
 * Immutable tally of first-screen prewarm results; every count starts at zero.
 */
package com.yy.myuko.shared.domain.home

data class FirstScreenPrewarmOutcome(
    val loaded: Int = 0,
    val failed: Int = 0,
    val fromNetwork: Int = 0,
    val pending: Int = 0,
)
