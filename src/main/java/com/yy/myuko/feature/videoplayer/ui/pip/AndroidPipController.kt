/*
 * Android-side helpers for picture-in-picture: a factory that builds AndroidPipController from a
 * context and the active-player flow, clamping of aspect ratios into Android's accepted range as a
 * numerator over 1000, a source-rect hint fitted to that clamped ratio, and a
 * pixel-aspect-corrected video size flow for Garlenex players. Debug helpers throw injected security
 * exceptions when a debug property is set. A toast helper reports that PiP is not allowed and
 * always shows it on the main thread.
 */
package com.yy.myuko.feature.videoplayer.ui.pip

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Rational
import android.widget.Toast
import androidx.compose.ui.geometry.Rect
import com.yy.myuko.feature.videoplayer.player.MyukoGarlenexMediampPlayer
import com.yy.myuko.feature.videoplayer.player.PlayerDebugProperties
import com.yy.myuko.feature.videoplayer.player.render.KernelRenderPaths
import com.yy.myuko.feature.videoplayer.player.render.sarCorrectedVideoSize
import java.lang.reflect.UndeclaredThrowableException
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.roundToInt
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import org.tallator.mediamp.MediampPlayer

fun createPipController(context: Context, activePlayer: StateFlow<MediampPlayer?>): PipController =
    AndroidPipController(context, activePlayer)

internal fun debugInjectPipSecurity(context: Context) {
    // Any positive debug value throws the SecurityException wrapped in
    // UndeclaredThrowableException.
    if (PlayerDebugProperties.readLong(context, "") > 0L) {
        throw UndeclaredThrowableException(SecurityException("injected by debug switch INJECT_PIP_SEC"))
    }
}

internal fun debugInjectPipWindowSecurity(context: Context) {
    // Only a value of 2 or more throws this unwrapped window variant, so a value of 1 triggers
    // only the wrapped one above.
    if (PlayerDebugProperties.readLong(context, "") >= 2L) {
        throw SecurityException("injected by debug switch INJECT_PIP_SEC (window)")
    }
}

fun pipEnterLogLine(requested: PipAspectRatio?, resolved: PipAspectRatio, width: Int, height: Int): String =
    "enterPip aspectRatio=$width/$height requested=${requested?.let { "${it.width}x${it.height}" }} resolved=${resolved.width}x${resolved.height}"

fun pipSourceRectHint(aspectRatio: PipAspectRatio, sourceRect: Rect): Rect? {
    // A zero or negative source size yields no hint rather than a degenerate rect.
    if (sourceRect.width <= 0f || sourceRect.height <= 0f) return null
    // Uses the clamped ratio so the hint matches what Android is given: a 4:1 request becomes
    // 2390/1000, and in a 1000x300 rect at the origin it gives a 717-wide rect starting at 141.5.
    return aspectRatio.toAndroidClamped().fitIn(sourceRect)
}

/**
 * Video size of a Garlenex player corrected by the pixel aspect ratio, or null for other players.
 */
fun sarCorrectedSourceVideoSize(player: MediampPlayer): Flow<Pair<Int, Int>>? {
    // Any other player type returns null.
    val garlenexPlayer = player as? MyukoGarlenexMediampPlayer ?: return null
    // Emits a new corrected size whenever either the raw video size or the pixel ratio changes.
    return combine(
        garlenexPlayer.impl.videoSizeFlow,
        KernelRenderPaths.of(player).pixelWidthHeightRatio,
    ) { (width, height), pixelWidthHeightRatio ->
        sarCorrectedVideoSize(width, height, pixelWidthHeightRatio)
    }
}

internal fun showPipNotAllowedToast(context: Context) {
    val toast = Runnable {
        Toast.makeText(context.applicationContext, "当前系统不允许小窗播放", Toast.LENGTH_SHORT).show()
    }
    // Toasts must be shown on the main thread, so the toast runs inline there and is posted to the
    // main looper otherwise.
    if (Looper.myLooper() == Looper.getMainLooper()) {
        toast.run()
    } else {
        Handler(Looper.getMainLooper()).post(toast)
    }
}

fun PipAspectRatio.toAndroidClamped(): PipAspectRatio =
    PipAspectRatio(toAndroidPipRatioNumerator(), 1000)

// Android accepts PiP ratios between 1:2.39 and 2.39:1; the ratio is expressed as a numerator over 1000.
fun PipAspectRatio.toAndroidPipRatioNumerator(): Int =
    (value.coerceIn(0.41841003f, 2.39f) * 1000).roundToInt()
        .coerceIn(ceil(418.41003f).toInt(), floor(2390f).toInt())

fun PipAspectRatio.toAndroidRational(): Rational =
    Rational(toAndroidPipRatioNumerator(), 1000)

// Handles a control only when enabled and the non-zero control id matches the expected one.
fun shouldHandlePipControl(control: Int, expectedControl: Int, enabled: Boolean): Boolean =
    enabled && control != 0 && control == expectedControl
