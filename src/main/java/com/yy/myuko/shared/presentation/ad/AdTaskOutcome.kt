/*
 * Models the end states of an ad-reward task as a sealed set, so an exhaustive `when` must handle
 * every case, from watched through failed.
 */
package com.yy.myuko.shared.presentation.ad

sealed interface AdTaskOutcome {
    data class Watched(val nonce: String) : AdTaskOutcome

    data object GuestWatched : AdTaskOutcome

    data class Granted(val message: String?) : AdTaskOutcome

    data class Pending(val message: String?) : AdTaskOutcome

    data class TimedOut(val message: String?) : AdTaskOutcome

    data object Abandoned : AdTaskOutcome

    data class Failed(
        val message: String,
    ) : AdTaskOutcome {
        // Kept out of equals, hashCode and toString.
        var kind: AdTaskFailureKind = AdTaskFailureKind.Other
            private set

        /**
         * Because kind is set after the primary constructor runs, two Failed values with the same
         * message compare equal even when their kinds differ.
         */
        constructor(message: String, kind: AdTaskFailureKind) : this(message) {
            this.kind = kind
        }
    }
}
