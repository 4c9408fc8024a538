/*
 * The result of a back press on an interstitial: close with a reason, already closing, or ignored
 * with the elapsed time.
 */
package com.yy.myuko.shared.presentation.ad

sealed interface InterstitialBackDecision {
    data class Close(val reason: InterstitialCloseReason) : InterstitialBackDecision

    data object AlreadyClosing : InterstitialBackDecision

    data class IgnoredMinDisplay(val elapsedMs: Long) : InterstitialBackDecision
}
