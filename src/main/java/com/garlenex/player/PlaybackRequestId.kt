/*
 * Identifies playback requests by a Long compared by value; next draws from one shared atomic
 * counter.
 */
package com.garlenex.player

import java.util.concurrent.atomic.AtomicLong

class PlaybackRequestId(val value: Long) {

    override fun equals(other: Any?): Boolean =
        other is PlaybackRequestId && value == other.value

    override fun hashCode(): Int = value.hashCode()
    override fun toString(): String = "req#$value"

    companion object {
        @JvmField
        @Suppress("PublicApiImplicitType")
        val NONE = PlaybackRequestId(0L)

        private val seq = AtomicLong(0L)

        /**
         * Starts at 1, so fresh ids stay distinct from NONE's 0, even across threads.
         */
        fun next(): PlaybackRequestId =
            PlaybackRequestId(seq.incrementAndGet())
    }
}
