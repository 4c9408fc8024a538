package com.yy.myuko.feature.videoplayer.player

/**
 * Tracks an accurate-seek reason marked on the kernel for its next seek. The kernel keeps a mark
 * until a seek consumes it, so a mark whose seek was never issued would apply to a later, unrelated
 * seek: [onSeekIssued] reports such a stale mark so the caller can overwrite it.
 */
internal class AccurateSeekReasonLatch {
    private enum class Mark { NONE, MARKED, STALE }

    @Volatile
    private var mark = Mark.NONE

    /** An accurate reason was marked for the next seek. */
    fun onMarked() {
        mark = Mark.MARKED
    }

    /** The seek the mark was made for will not be issued; the mark stays on the kernel, stale. */
    fun onMarkUnused() {
        if (mark == Mark.MARKED) mark = Mark.STALE
    }

    /** A seek is issued and consumes the mark; true when the mark was stale (made for another seek). */
    fun onSeekIssued(): Boolean {
        val stale = mark == Mark.STALE
        mark = Mark.NONE
        return stale
    }
}
