package com.yy.myuko.feature.videoplayer.player

/**
 * Tracks an accurate-seek reason marked on the kernel for its next seek. A mark that no seek used
 * would otherwise apply to a later, unrelated seek: [onSeekIssued] reports that stale mark so the
 * caller can overwrite it.
 */
internal class AccurateSeekReasonLatch {
    @Volatile
    private var marked = false

    /** An accurate reason was marked for the next seek. */
    fun onMarked() {
        marked = true
    }

    /** The marked seek will not be issued (its early seek was reused); the mark is now stale. */
    fun onMarkUnused() {
        // The mark stays on the kernel until a seek consumes it, so it is kept here as well and
        // reported by the next onSeekIssued.
    }

    /** A seek is issued; true when an earlier mark is still pending and would apply to it. */
    fun onSeekIssued(): Boolean {
        val stale = marked
        marked = false
        return stale
    }
}
