package com.yy.myuko.feature.videoplayer.ui

import android.view.ViewGroup
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/** The view group that currently hosts the player's surface; null while none is attached. */
internal class CurrentSurfaceHost {
    var view: ViewGroup? = null
}

/**
 * A fresh shot of the face in [host] for a reopen cover, or null when there is no face or the
 * capture fails.
 */
internal suspend fun reopenCoverShot(switchCover: SwitchLastFrameCover, host: CurrentSurfaceHost): SwitchCover? {
    val view = host.view ?: return null
    return suspendCancellableCoroutine { cont ->
        var done = false
        switchCover.captureForReturn(view, diagPrefix = "reopen_cover") { shot ->
            if (!done) {
                done = true
                cont.resume(shot)
            }
        }
        // captureForReturn reports only a success; a skipped or failed shot leaves the caller's
        // timeout to end the wait.
    }
}
