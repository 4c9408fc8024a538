package com.yy.myuko.core.ui.foundation.layout

import kotlin.math.min

/** How the screen is held. */
enum class ScreenPosture { Portrait, Landscape }

/** Orientation to hold for a while after leaving fullscreen. */
enum class HeldOrientationRequest { SensorLandscape, SensorPortrait }

/** What to do with the screen orientation when fullscreen ends. */
sealed interface ExitFullscreenOrientation {
    /** Return to the default orientation; the device is already upright. */
    data object LockPortrait : ExitFullscreenOrientation

    /** Return to the default orientation. */
    data object Release : ExitFullscreenOrientation

    /** Leave the orientation as it is. */
    data object Keep : ExitFullscreenOrientation

    /** Hold [posture] until the screen shows it, then release. */
    data class HoldThenRelease(val posture: ScreenPosture) : ExitFullscreenOrientation

    /** Hold portrait until the device is really turned, then return to the default. */
    data object HoldPortrait : ExitFullscreenOrientation
}

/** Smallest width, in dp, of a large screen (tablet). */
private const val LARGE_SCREEN_MIN_DP = 600f

/** Least time a portrait hold lasts before it may be released. */
private const val HELD_PORTRAIT_SETTLE_MS = 1500L

/** A device whose shorter side is at least 600 dp counts as a large screen. */
fun isLargeScreenDevice(widthDp: Float, heightDp: Float): Boolean = min(widthDp, heightDp) >= LARGE_SCREEN_MIN_DP

/**
 * The posture of a raw orientation-sensor reading: within 45° of a quarter turn from the natural
 * orientation, the screen is held the other way round. Unknown (negative) readings give null.
 */
fun postureFromOrientationDegrees(degrees: Int, naturalPortrait: Boolean): ScreenPosture? {
    if (degrees < 0) return null
    val d = degrees % 360
    val turned = d in 45 until 135 || d in 225 until 315
    return if (turned == naturalPortrait) ScreenPosture.Landscape else ScreenPosture.Portrait
}

/**
 * Decides the orientation on leaving fullscreen. A portrait hold in force is kept; phones return
 * to portrait (held until the device turns when it is not upright yet); large screens follow the
 * posture the device is held in (the one from before fullscreen when the sensor gave none).
 */
fun exitFullscreenOrientation(
    isLargeScreen: Boolean,
    trackerWasActive: Boolean,
    requestedPortrait: Boolean,
    posture: ScreenPosture?,
    beforeFullscreen: ScreenPosture?,
): ExitFullscreenOrientation {
    if (requestedPortrait) return ExitFullscreenOrientation.Keep
    if (!isLargeScreen) {
        return if (posture == ScreenPosture.Portrait) ExitFullscreenOrientation.LockPortrait else ExitFullscreenOrientation.HoldPortrait
    }
    if (!trackerWasActive) return ExitFullscreenOrientation.Release
    val target = posture ?: beforeFullscreen ?: return ExitFullscreenOrientation.Release
    return ExitFullscreenOrientation.HoldThenRelease(target)
}

fun heldOrientationRequest(posture: ScreenPosture): HeldOrientationRequest = when (posture) {
    ScreenPosture.Landscape -> HeldOrientationRequest.SensorLandscape
    ScreenPosture.Portrait -> HeldOrientationRequest.SensorPortrait
}

/** A held orientation is released once the screen shows [target], or when no retries are left. */
fun shouldReleaseHeldOrientation(current: ScreenPosture, target: ScreenPosture, retries: Int): Boolean =
    current == target || retries <= 0

/** A portrait hold is released once it has lasted its minimum and the screen is portrait. */
fun shouldReleaseHeldPortraitAfterExit(heldPortraitAgeMs: Long, current: ScreenPosture): Boolean =
    heldPortraitAgeMs >= HELD_PORTRAIT_SETTLE_MS && current == ScreenPosture.Portrait

/**
 * Whether a configuration change let the screen turn against the default orientation, so the
 * default should be applied again: not in fullscreen, not in picture-in-picture, not while a
 * fresh portrait hold is settling, and the new configuration is landscape.
 */
fun shouldReapplyDefaultOrientation(
    fullscreenLandscapeHeld: Boolean,
    inPictureInPicture: Boolean,
    portraitHeld: Boolean,
    newConfigLandscape: Boolean,
    heldPortraitAgeMs: Long,
): Boolean = !fullscreenLandscapeHeld && !inPictureInPicture && newConfigLandscape &&
    !(portraitHeld && heldPortraitAgeMs < HELD_PORTRAIT_SETTLE_MS)
