/*
 * Models the states of login recovery for playback, each exposing the generation of its request.
 * None carries no request and defaults to generation zero.
 */
package com.yy.myuko.shared.presentation.screen.episode

sealed interface PlaybackLoginRecovery {
    val generation: Long

    data class None(override val generation: Long = 0L) : PlaybackLoginRecovery

    data class Ready(val request: PlaybackLoginRequest) : PlaybackLoginRecovery {
        /**
         * Ready, Waiting and Retrying all read generation from their request, so the two values
         * cannot differ.
         */
        override val generation: Long = request.generation
    }

    data class Waiting(
        val request: PlaybackLoginRequest,
        val automaticRetryAvailable: Boolean,
    ) : PlaybackLoginRecovery {
        override val generation: Long = request.generation
    }

    data class Retrying(val request: PlaybackLoginRequest) : PlaybackLoginRecovery {
        override val generation: Long = request.generation
    }
}
