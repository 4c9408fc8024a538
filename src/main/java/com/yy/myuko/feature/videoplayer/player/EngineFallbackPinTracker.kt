package com.yy.myuko.feature.videoplayer.player

import co.touchlab.kermit.Logger

/**
 * Decides when a fallback engine is pinned. A switch away from MAO to the open main engine, seen
 * on a foreground, attached page, makes that engine the candidate of this play; when the candidate
 * renders it gets a vote in [sessionPin], and [PIN_VOTES] votes pin it for the process. An engine
 * error drops the candidate; MAO rendering a visible first frame clears the votes.
 */
internal class EngineFallbackPinTracker<E : Any>(
    private val logTag: String,
    private val isOpenMain: (E) -> Boolean,
    private val sessionPin: EngineFallbackSessionPin<E>,
) {
    data class Vote<E : Any>(
        val candidate: EngineFallbackPin<E>,
        val votes: Int,
        val pinned: EngineFallbackPin<E>?,
    )

    @Volatile
    private var sourceKey: String? = null

    @Volatile
    private var candidate: EngineFallbackPin<E>? = null

    @Volatile
    private var playing = false

    /** Returns the verdict on this switch, for the log. */
    fun onEngineSwitched(
        fromMao: Boolean,
        swapped: Boolean,
        to: E,
        reason: String,
        viewAttached: Boolean,
        activePage: Boolean,
        appForeground: Boolean,
    ): String {
        val verdict = when {
            !swapped -> "same_engine"
            !fromMao -> "not_from_mao"
            !isOpenMain(to) -> "not_open_main"
            !viewAttached -> "no_view"
            !activePage || !appForeground -> "background"
            else -> null
        }
        if (verdict != null) return verdict
        candidate = EngineFallbackPin(to, reason, sourceKey)
        playing = false
        Logger.withTag(logTag).i { "fallback pin candidate engine=$to reason=$reason" }
        return "candidate"
    }

    fun onEngineError(message: String) {
        if (candidate != null) {
            Logger.withTag(logTag).i { "fallback pin candidate dropped on error: $message" }
        }
        candidate = null
        playing = false
    }

    fun onPlaying() {
        playing = true
    }

    /** Votes for the candidate once per play; null when there is none. */
    fun onFallbackEngineRendered(): Vote<E>? {
        val pin = candidate ?: return null
        candidate = null
        val votes = sessionPin.vote(pin)
        if (votes >= PIN_VOTES && sessionPin.current == null) {
            sessionPin.pin(pin)
        }
        return Vote(pin, votes, sessionPin.current)
    }

    /** A visible MAO first frame shows MAO works here: the votes are cleared and counted. */
    fun onFirstFrameRendered(
        isMao: Boolean,
        viewAttached: Boolean,
        activePage: Boolean,
        appForeground: Boolean,
    ): Int {
        if (!isMao || !viewAttached || !activePage || !appForeground) return 0
        return sessionPin.clearVotes()
    }

    fun reset(sourceKey: String? = null) {
        this.sourceKey = sourceKey
        candidate = null
        playing = false
    }

    companion object {
        const val PIN_VOTES = 2
    }
}
