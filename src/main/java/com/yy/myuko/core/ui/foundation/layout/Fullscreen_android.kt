package com.yy.myuko.core.ui.foundation.layout

import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Point
import android.os.Build
import android.os.SystemClock
import android.util.Log
import android.view.Surface
import android.view.View
import android.view.WindowManager
import androidx.window.layout.WindowMetricsCalculator
import com.yy.myuko.core.system.window.PlatformWindow

/**
 * Sets the default screen orientation based on the device type.
 *
 * This function determines the device type and screen metrics to set the screen orientation:
 * - For large devices (tablets): unspecified, so the system picks the orientation
 * - For phones: Default to portrait
 */
fun Activity.applyDefaultOrientation() {
    // Maximum metrics give the largest size the window could take, so the device class stays the
    // same in split-screen.
    val windowMetrics = WindowMetricsCalculator.getOrCreate().computeMaximumWindowMetrics(this)
    val bounds = windowMetrics.bounds
    val density = resources.displayMetrics.density
    // Convert pixel bounds to dp for device detection
    val screenWidthDp = bounds.width() / density
    val screenHeightDp = bounds.height() / density
    if (isLargeScreenDevice(screenWidthDp, screenHeightDp)) {
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
    } else {
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }
}

/** Whether the host window is in a multi-window mode (e.g. split-screen). */
fun Context.isInMultiWindow(): Boolean =
    this is Activity && isInMultiWindowMode

/**
 * Whether the system bars are currently kept hidden by [ImmersiveKeeper].
 * Reads the process-wide keeper state; the receiver view is not consulted.
 */
fun View.isImmersiveHostKeepingBarsHidden(): Boolean = ImmersiveKeeper.isActive

/**
 * Releases a held orientation back to unspecified once [shouldReleaseHeldOrientation]
 * allows it for the current posture, the pre-fullscreen posture and the remaining
 * retries. Otherwise polls again every [ROTATION_POLL_INTERVAL_MS].
 */
private fun Activity.releaseHeldOrientationWhenSettled(
    expectedOrientation: Int,
    beforeFullscreen: ScreenPosture,
    retries: Int,
) {
    // This check is running, so it is no longer pending; clearing it drops the activity it holds.
    heldOrientationPoll = null
    // Stops the poll loop once the activity is finishing or something else has changed the
    // requested orientation, such as re-entering fullscreen.
    if (isFinishing || requestedOrientation != expectedOrientation) return
    // The retries count drops by one every 100 ms poll, starting from the value passed at
    // fullscreen exit. Whether reaching zero forces a release is up to
    // shouldReleaseHeldOrientation.
    val shouldRelease = shouldReleaseHeldOrientation(
        currentScreenPosture(),
        beforeFullscreen,
        retries,
    )
    if (shouldRelease) {
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        return
    }
    // Posting on the decor view keeps every check on the main thread.
    val next = Runnable { releaseHeldOrientationWhenSettled(expectedOrientation, beforeFullscreen, retries - 1) }
    heldOrientationPoll = next
    window.decorView.postDelayed(
        next,
        ROTATION_POLL_INTERVAL_MS,
    )
}

/**
 * Releases the portrait hold back to the default orientation once
 * [shouldReleaseHeldPortraitAfterExit] allows it; otherwise polls again.
 */
private fun Activity.releaseHeldPortraitWhenSettled() {
    // The loop ends once the hold is gone. For example, the monitor's release or re-entering
    // fullscreen replaces SENSOR_PORTRAIT.
    if (isFinishing || requestedOrientation != ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT) {
        return
    }
    val settled = shouldReleaseHeldPortraitAfterExit(heldPortraitAgeMs(), currentScreenPosture())
    if (settled) {
        // Stop the monitor first so its listener cannot fire after the default orientation is
        // applied.
        HeldPortraitMonitor.stop()
        applyDefaultOrientation()
        return
    }
    window.decorView.postDelayed(
        { releaseHeldPortraitWhenSettled() },
        HELD_PORTRAIT_POLL_INTERVAL_MS,
    )
}

/**
 * Sets whether the activity should be in fullscreen mode.
 * When fullscreen is enabled on a single window, the activity is held in sensor landscape.
 * When disabled, the orientation is restored as decided by [exitFullscreenOrientation].
 *
 * @param window The platform window controlling fullscreen state
 */
suspend fun Context.setRequestFullScreen(window: PlatformWindow, fullScreen: Boolean) {
    Log.i("setRequestFullScreen", "Requesting fullscreen: $fullScreen, context=$this")
    if (this is Activity) {
        // Read once so that entry and exit are decided from the same multi-window state.
        val inMultiWindow = isInMultiWindowMode
        when {
            fullScreen && shouldForceLandscapeForFullscreen(inMultiWindow) -> {
                // The monitor would otherwise keep its sensor listener running during fullscreen.
                HeldPortraitMonitor.stop() // re-entering fullscreen cancels any hold
                heldOrientationPoll?.let { this.window.decorView.removeCallbacks(it) }
                heldOrientationPoll = null
                // The tracker ignores a repeated start, so the first pre-fullscreen posture is
                // kept.
                if (isLargeScreenActivity()) {
                    // Large screen: track the physical posture while in fullscreen.
                    FullscreenPostureTracker.start(this)
                }
                // This runs after the tracker start, so the posture captured there is the one from
                // before the landscape lock.
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            }

            // In multi-window mode, exit is handled only when the landscape lock from fullscreen
            // entry is still set. Otherwise nothing changes. Entering fullscreen in multi-window
            // matches no branch.
            !fullScreen && (!inMultiWindow || requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) -> {
                // Read before stopAndRead, which clears the flag.
                val wasActive = FullscreenPostureTracker.active
                // Always called so the sensor is disabled. It returns ORIENTATION_UNKNOWN when the
                // tracker was never started.
                val currentDegrees = FullscreenPostureTracker.stopAndRead()
                // Captured before any orientation write below.
                val requestedPortrait = requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                val posture = postureFromOrientationDegrees(currentDegrees, isNaturalPortraitByDisplay())
                val target = exitFullscreenOrientation(
                    isLargeScreenActivity(),
                    wasActive,
                    requestedPortrait,
                    posture,
                    FullscreenPostureTracker.beforeFullscreen,
                )
                // Clear the pre-fullscreen posture regardless of branch so a
                // later exit does not inherit stale state.
                FullscreenPostureTracker.clearBeforeFullscreen()
                when (target) {
                    // Return to the default orientation.
                    ExitFullscreenOrientation.LockPortrait,
                    ExitFullscreenOrientation.Release,
                    -> {
                        HeldPortraitMonitor.stop()
                        applyDefaultOrientation()
                    }

                    // Leave the current orientation as it is.
                    ExitFullscreenOrientation.Keep -> Unit

                    // Hold the requested posture, then release once it has settled.
                    is ExitFullscreenOrientation.HoldThenRelease -> {
                        val hold = heldOrientationRequest(target.posture)
                        val orientation = when (hold) {
                            HeldOrientationRequest.SensorLandscape -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                            HeldOrientationRequest.SensorPortrait -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                        }
                        // Skip redundant orientation write when already held.
                        if (requestedOrientation != orientation) {
                            requestedOrientation = orientation
                        }
                        // Posting lets the new request take effect before the first check. With 15
                        // retries at 100 ms, polling spans about 1.5 s.
                        heldOrientationPoll?.let { this.window.decorView.removeCallbacks(it) }
                        val first = Runnable {
                            releaseHeldOrientationWhenSettled(orientation, target.posture, 15)
                        }
                        heldOrientationPoll = first
                        this.window.decorView.post(first)
                    }

                    // Hold portrait, watch for a real rotation to landscape, and
                    // start the settle polling after HELD_PORTRAIT_MIN_MS.
                    ExitFullscreenOrientation.HoldPortrait -> {
                        // Set before the monitor and the poll start, so heldPortraitAgeMs measures
                        // from this hold.
                        heldPortraitRequestedAtMs = SystemClock.uptimeMillis()
                        if (requestedOrientation != ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT) {
                            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                        }
                        // Starting again with the same activity keeps the running listener and its
                        // landscape streak.
                        HeldPortraitMonitor.start(this)
                        // The first settle check runs after 1500 ms, then every 100 ms until
                        // released or the hold changes.
                        this.window.decorView.postDelayed(
                            { releaseHeldPortraitWhenSettled() },
                            HELD_PORTRAIT_MIN_MS,
                        )
                    }
                }
            }
        }
    } else {
        // Fallback for non-Activity contexts
        resources.configuration.orientation = if (fullScreen) {
            // A non-Activity context has no requestedOrientation, so only the orientation field of
            // its resources' configuration is written.
            Configuration.ORIENTATION_LANDSCAPE
        } else {
            Configuration.ORIENTATION_PORTRAIT
        }
    }
}

/** Landscape is forced for fullscreen only outside multi-window mode. */
fun shouldForceLandscapeForFullscreen(inMultiWindow: Boolean): Boolean = !inMultiWindow

/** Current device orientation as a [ScreenPosture], via the configuration. */
internal fun Activity.currentScreenPosture(): ScreenPosture =
    if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
        ScreenPosture.Landscape
    } else {
        // Any value other than landscape, including undefined, maps to Portrait.
        ScreenPosture.Portrait
    }

/** True when the maximum window bounds classify this device as a large screen. */
private fun Activity.isLargeScreenActivity(): Boolean {
    // This uses the same maximum-bounds classification as applyDefaultOrientation, so split-screen
    // does not change the result.
    val metrics = WindowMetricsCalculator.getOrCreate().computeMaximumWindowMetrics(this)
    val density = resources.displayMetrics.density
    return isLargeScreenDevice(metrics.bounds.width() / density, metrics.bounds.height() / density)
}

/**
 * Whether the display's natural orientation is portrait, derived from the
 * display's real size and its current rotation.
 */
internal fun Activity.isNaturalPortraitByDisplay(): Boolean {
    @Suppress("DEPRECATION")
    val display = windowManager.defaultDisplay
    // The real size covers the whole display rather than the app window, so split-screen does not
    // skew it.
    val realSize = Point()
    @Suppress("DEPRECATION")
    display.getRealSize(realSize)
    val isRotated = display.rotation == Surface.ROTATION_90 || display.rotation == Surface.ROTATION_270
    val isMeasuredPortrait = realSize.x < realSize.y
    // For example, 2400x1080 at ROTATION_90 is measured landscape while rotated, so the natural
    // orientation is portrait. A square display counts as not portrait.
    return if (isRotated) !isMeasuredPortrait else isMeasuredPortrait
}

/** Delay before the first held-portrait settle check after a fullscreen exit. */
private const val HELD_PORTRAIT_MIN_MS = 1500L

/** Poll cadence for the held-orientation settle check. */
private const val ROTATION_POLL_INTERVAL_MS = 100L

/** The pending held-orientation settle check, if any; main thread only. */
private var heldOrientationPoll: Runnable? = null

/** Poll cadence for the held-portrait settle check. */
private const val HELD_PORTRAIT_POLL_INTERVAL_MS = 100L

/** Uptime at which portrait was last held on a fullscreen exit; 0 if never. */
@Volatile
private var heldPortraitRequestedAtMs = 0L

/** Elapsed time since the last portrait hold on fullscreen exit; [Long.MAX_VALUE] if none. */
fun heldPortraitAgeMs(): Long =
    if (heldPortraitRequestedAtMs == 0L) Long.MAX_VALUE else SystemClock.uptimeMillis() - heldPortraitRequestedAtMs

fun Context.setSystemBarVisible(window: PlatformWindow, visible: Boolean) {
    if (this is Activity) {
        val controller = androidx.core.view.WindowCompat.getInsetsController(this.window, this.window.decorView)
        val types = androidx.core.view.WindowInsetsCompat.Type.statusBars() or
                androidx.core.view.WindowInsetsCompat.Type.navigationBars()
        if (visible) {
            // Release before showing, or the next focus gain would hide the bars again.
            ImmersiveKeeper.release()
            controller.show(types)
            controller.systemBarsBehavior = androidx.core.view.WindowInsetsControllerCompat.BEHAVIOR_DEFAULT
            // On API 29 and below, FLAG_FULLSCREEN is toggled in step with the insets controller.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
                this.window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            }
        } else {
            controller.hide(types)
            // A swipe reveals the bars only transiently, and they hide again on their own.
            controller.systemBarsBehavior = androidx.core.view.WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            // Keep the focus listener active until the bars are shown again.
            ImmersiveKeeper.keepHidden(this, types)
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
                this.window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            }
        }
    }
}
