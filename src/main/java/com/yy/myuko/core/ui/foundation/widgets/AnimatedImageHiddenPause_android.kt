package com.yy.myuko.core.ui.foundation.widgets

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.graphics.drawable.Animatable
import android.graphics.drawable.Drawable
import android.os.SystemClock

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext
import androidx.core.app.OnPictureInPictureModeChangedProvider
import androidx.core.app.PictureInPictureModeChangedInfo
import androidx.core.util.Consumer
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

import coil3.DrawableImage
import coil3.Image

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Pauses an Android animated image (animated WebP or a platform [Animatable]) while its host is
 * hidden, and resumes it when the host becomes visible again.
 */
@Composable
public fun PauseAnimatedImageWhileHidden(
    image: Image?,
    visible: Boolean = true,
) {
    val animatable = (image as? DrawableImage)?.drawable ?: return
    val drawable = animatable as? AnimatedWebPDrawable
    val platformAnimatable =
        if (drawable != null) {
            null
        } else {
            // Drawables that can't be paused are left untouched.
            animatable as? Animatable ?: return
        }
    // Survives recomposition and resets when the drawable changes, so only a pause made here is
    // undone later.
    val pausedByUs = remember(animatable) { BooleanArray(1) }
    val isVisible by rememberUpdatedState(visible)
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val context = LocalContext.current
    val activity = remember(context) { context.findActivity() }
    val scope = rememberCoroutineScope()

    DisposableEffect(animatable, lifecycle, activity, visible) {
        val picProvider = activity as? OnPictureInPictureModeChangedProvider
        val pausedHideTimer = PausedHideTimer()
        // Read once here because the listener reports only later changes.
        var inPictureInPicture = activity?.isInPictureInPictureMode == true
        var recheckJob: Job? = null

        fun reevaluate() {
            // Only one deferred recheck may be pending; each evaluation replaces it.
            recheckJob?.cancel()
            recheckJob = null
            val verdict =
                pausedHideTimer.evaluate(
                    lifecycle.currentState,
                    inPictureInPicture,
                    AnimatedImageHiddenPause.enabled,
                    SystemClock.uptimeMillis(),
                )
            // The caller's visible flag counts only while the feature is enabled; the timer
            // verdict always counts.
            val hidden = !verdict.visible || (!isVisible && AnimatedImageHiddenPause.enabled)
            if (drawable != null) {
                drawable.onHostVisibilityChanged(!hidden)
            } else if (platformAnimatable != null) {
                applyAnimatableVisibility(platformAnimatable, !hidden, pausedByUs)
            }
            // The timer may ask for another look once its deferral has run out.
            verdict.recheckAfterMs?.let { delayMs ->
                recheckJob =
                    scope.launch {
                        delay(delayMs)
                        // Cleared first so the nested reevaluate does not cancel the coroutine it
                        // is running in.
                        recheckJob = null
                        reevaluate()
                    }
            }
        }

        val observer =
            LifecycleEventObserver { _, _ ->
                inPictureInPicture = activity?.isInPictureInPictureMode == true
                reevaluate()
            }
        val pipListener =
            Consumer<PictureInPictureModeChangedInfo> { info ->
                inPictureInPicture = info.isInPictureInPictureMode
                reevaluate()
            }
        picProvider?.addOnPictureInPictureModeChangedListener(pipListener)
        // Adding an observer replays the events up to the current state, so this also runs the
        // first evaluation.
        lifecycle.addObserver(observer)
        // Listeners go first so no callback can schedule a recheck after cleanup.
        onDispose {
            lifecycle.removeObserver(observer)
            picProvider?.removeOnPictureInPictureModeChangedListener(pipListener)
            recheckJob?.cancel()
            recheckJob = null
            pausedHideTimer.cancel()
        }
    }

    // Stops the drawable for good once it leaves the composition.
    DisposableEffect(animatable) {
        onDispose {
            stopForLeave(animatable)
        }
    }
}

/**
 * Stops a running [Animatable] when hidden and marks it as paused here; when visible again it is
 * restarted only if it was paused here. A drawable that was never playing is left alone.
 */
fun applyAnimatableVisibility(target: Animatable, visible: Boolean, pausedByUs: BooleanArray) {
    if (!visible) {
        // A drawable that is not running is not marked, so repeated hidden calls never mark it as
        // paused here.
        if (target.isRunning) {
            target.stop()
            pausedByUs[0] = true
        }
    } else if (pausedByUs[0]) {
        pausedByUs[0] = false
        target.start()
    }
}

/**
 * Follows the ContextWrapper chain; null when no Activity is reached.
 */
private tailrec fun Context?.findActivity(): Activity? =
    when (this) {
        is Activity -> this
        is ContextWrapper -> baseContext.findActivity()
        else -> null
    }

/**
 * Whether the image is backed by an animated WebP drawable or a platform [Animatable] drawable.
 */
internal fun Image?.isPlatformAnimatedImage(): Boolean {
    val drawable = (this as? DrawableImage)?.drawable ?: return false
    return drawable is AnimatedWebPDrawable || drawable is Animatable
}

/**
 * Stops an animated image once it has been forgotten.
 */
internal fun Image?.stopAnimatedImageOnForgotten() {
    val drawable = (this as? DrawableImage)?.drawable ?: return
    if (drawable is AnimatedWebPDrawable || drawable is Animatable) {
        stopForLeave(drawable)
    }
}

private fun stopForLeave(drawable: Drawable) {
    (drawable as? Animatable)?.stop()
    // Hiding it and dropping the callback keep it from invalidating a view it has left.
    drawable.setVisible(false, false)
    drawable.callback = null
}
