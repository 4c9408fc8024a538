package com.yy.myuko.core.ui.foundation.widgets

import androidx.compose.runtime.Composable
import androidx.lifecycle.Lifecycle

import coil3.Image

/** 以默认参数调用 [PauseAnimatedImageWhileHidden]，在宿主不可见时暂停动画图片。 */
@Composable
fun PauseAnimatedImageWhileHostHidden(image: Image) {
    PauseAnimatedImageWhileHidden(image)
}

/**
 * 生命周期至少处于 [Lifecycle.State.STARTED] 时才播放动画图片。
 */
fun Lifecycle.State.showsAnimatedImages(): Boolean = isAtLeast(Lifecycle.State.STARTED)

/** Process-wide switch: animated images pause while their host is hidden. */
object AnimatedImageHiddenPause {
    @Volatile
    var enabled: Boolean = true
}

/**
 * Defers the pause of a hidden host by [graceMs], so a short hide (a dialog, a quick
 * app switch) does not stop and restart the animation.
 */
class PausedHideTimer(private val graceMs: Long = 1_000L) {
    class Verdict(val visible: Boolean, val recheckAfterMs: Long?)

    private var hiddenSinceMs = -1L

    fun evaluate(state: Lifecycle.State, inPictureInPicture: Boolean, enabled: Boolean, nowMs: Long): Verdict {
        if (!enabled || state.showsAnimatedImages() || inPictureInPicture) {
            hiddenSinceMs = -1L
            return Verdict(true, null)
        }
        if (hiddenSinceMs < 0L) hiddenSinceMs = nowMs
        val left = hiddenSinceMs + graceMs - nowMs
        return if (left > 0L) Verdict(true, left) else Verdict(false, null)
    }

    fun cancel() {
        hiddenSinceMs = -1L
    }
}
