package com.yy.myuko.feature.videoplayer.player

/**
 * A direct-out surface handed from one mount to another after the first frame: until the direct
 * path reports healthy again the player is "in handover", and direct-out fallbacks are not counted.
 * A handover still unverified when a new play starts, while the foreground is drawing and the play
 * has not finished, is reported as a kernel withdrawal through [emitFallback].
 */
internal class DirectOutHandoverGuard(
    private val isFinished: () -> Boolean,
    private val emitFallback: (String?) -> Unit,
    private val isForegroundDrawHot: () -> Boolean,
) {
    @Volatile
    var inHandover: Boolean = false
        private set

    /** A mount report; returns true when it starts a handover. */
    fun onMountReported(activePage: Boolean, firstFrameRendered: Boolean): Boolean {
        if (inHandover || !activePage || !firstFrameRendered) return false
        inHandover = true
        return true
    }

    fun onDirectHealthy() {
        inHandover = false
    }

    /** A new play ends the handover; returns true when it ended unverified. */
    fun onNewPlay(activePageMounted: Boolean): Boolean {
        if (!inHandover) return false
        inHandover = false
        if (activePageMounted && isForegroundDrawHot() && !isFinished()) {
            emitFallback(HANDOVER_UNVERIFIED)
        }
        return true
    }

    companion object {
        const val HANDOVER_UNVERIFIED = "handover_unverified"
    }
}
