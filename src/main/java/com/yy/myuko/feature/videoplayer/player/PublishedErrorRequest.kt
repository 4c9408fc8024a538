package com.yy.myuko.feature.videoplayer.player

import com.garlenex.player.PlayState

/**
 * The request whose error was last published. While a terminal error of the active request is
 * held and the user has not asked to resume, the kernel leaving its pause (BUFFERING or PLAYING)
 * for that request is held back; a new request's events may clear the published error, except
 * events of the request the error belongs to.
 */
internal class PublishedErrorRequest {
    @Volatile
    private var requestId: Long? = null

    @Volatile
    private var terminal = false

    @Volatile
    private var resumeRequested = false

    fun onPublished(requestId: Long?, terminal: Boolean) {
        this.requestId = requestId
        this.terminal = terminal
        resumeRequested = false
    }

    fun onResumeRequested() {
        resumeRequested = true
    }

    /** True when [state] of [activeRequestId] comes after a terminal error published for it. */
    fun holdsKernelState(state: PlayState, activeRequestId: Long?): Boolean =
        terminal && !resumeRequested && activeRequestId != null && activeRequestId == requestId &&
            (state == PlayState.PLAYING || state == PlayState.BUFFERING)

    /** True when the published error belongs to [requestId], so its events keep the error. */
    fun keepsErrorOn(requestId: Long): Boolean = this.requestId == requestId

    fun clear() {
        requestId = null
        terminal = false
        resumeRequested = false
    }
}
