package com.yy.myuko.core.ui.foundation.widgets

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import coil3.compose.AsyncImagePainter
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull
import androidx.compose.runtime.snapshotFlow

/**
 * State of one cover slot: the painter's state, the shimmer's grace period (no shimmer for loads
 * faster than [graceMs]), the fade-in over [fadeMs] once loaded, and whether the load was capped.
 * A cover already shown in this slot ([retainShown]) comes back without a fade.
 */
class CoverImageController(
    val limitMark: CoverRequestLimitMark? = null,
    private val graceMs: Long = 150L,
    private val fadeMs: Long = 200L,
    private val retainShown: Boolean = false,
) {
    var painterState: AsyncImagePainter.State by mutableStateOf(AsyncImagePainter.State.Empty)

    var fadeAlpha: Float by mutableFloatStateOf(0f)
        private set

    var loadingCapped: Boolean by mutableStateOf(false)

    var graceOver: Boolean = false
        private set

    var fading: Boolean = false
        private set

    private var graceDeadlineNanos = -1L
    private var fadeStartNanos = -1L
    private var shown = false
    private var drawn = false

    /** Takes in a painter state; true when it started a stage that needs animation frames. */
    fun onObservedState(state: AsyncImagePainter.State): Boolean {
        painterState = state
        return when (state) {
            is AsyncImagePainter.State.Success -> {
                if (fadeAlpha >= 1f || fading) return false
                if (shown && retainShown) {
                    fadeAlpha = 1f
                    false
                } else {
                    fading = true
                    fadeStartNanos = -1L
                    true
                }
            }
            is AsyncImagePainter.State.Loading -> {
                fadeAlpha = 0f
                fading = false
                !graceOver
            }
            else -> false
        }
    }

    /** One fade frame; true while the fade goes on. */
    fun advanceFade(frameNanos: Long): Boolean {
        if (fadeStartNanos < 0L) fadeStartNanos = frameNanos
        val t = (frameNanos - fadeStartNanos) / 1_000_000f / fadeMs
        fadeAlpha = t.coerceIn(0f, 1f)
        if (fadeAlpha >= 1f) {
            fading = false
            shown = true
        }
        return fading
    }

    /** One grace frame; returns the grace deadline in frame time. */
    fun advanceGrace(frameNanos: Long): Long {
        if (graceDeadlineNanos < 0L) graceDeadlineNanos = frameNanos + graceMs * 1_000_000L
        if (frameNanos >= graceDeadlineNanos) graceOver = true
        return graceDeadlineNanos
    }

    fun markDrawn() {
        drawn = true
    }

    fun markUndrawn() {
        drawn = false
    }

    /** On leaving the screen: a cover that finished showing stays shown for its return. */
    fun refreshRetention() {
        if (fadeAlpha >= 1f) shown = true
    }
}

/** Whether the request still counts against the cover request limit, and whether it is on screen. */
class CoverRequestLimitMark {
    @Volatile
    var released: Boolean = false

    @Volatile
    var visible: Boolean = false
        private set

    fun markVisible() {
        visible = true
    }

    fun markHidden() {
        visible = false
    }
}

/** Shimmer under a loading cover: while past grace and not yet fully faded in. */
internal fun shouldShowLoadingShimmer(fade: Float, loaded: Boolean, graceOver: Boolean): Boolean =
    graceOver && (!loaded || fade < 1f)

/** Draws the shimmer's base and its sweeping highlight band at [progress]. */
internal class ShimmerBandDrawer {
    fun drawShimmer(scope: DrawScope, base: Color, highlight: Color, progress: Float) = with(scope) {
        drawRect(base)
        if (size.width <= 0f) return@with
        val band = SkeletonShimmerBandWidth.toPx()
        val center = -band / 2f + (size.width + band) * progress
        drawRect(
            Brush.horizontalGradient(
                colors = listOf(Color.Transparent, highlight, Color.Transparent),
                startX = center - band / 2f,
                endX = center + band / 2f,
            ),
            topLeft = Offset.Zero,
            size = size,
        )
    }
}

/** A draw requested and never made means the node is off screen. */
internal class ShimmerOnscreenGuard {
    private var pending = false

    fun onDraw() {
        pending = false
    }

    fun requestedDraw() {
        pending = true
    }

    fun stillDrawn(): Boolean = !pending
}

enum class CoverCapOutcome { Retried, TimedOut }

enum class CoverFailReason { Timeout, Error }

/** Cover URLs that failed in this process, so their slots go straight to the fallback. */
class CoverFailedUrlBlacklist {
    private val failures = ConcurrentHashMap<String, CoverFailReason>()

    fun recordCoverFailure(key: String, reason: CoverFailReason) {
        failures[key] = reason
    }

    fun isBlacklisted(key: String): Boolean = failures.containsKey(key)

    fun clear() {
        failures.clear()
    }

    companion object {
        val process = CoverFailedUrlBlacklist()
    }
}

class CoverLoadingCapException : IOException("cover loading capped")

internal fun loadingCapMillisFor(isCover: Boolean): Long = if (isCover) 8_000L else 12_000L

/** How long the loading placeholder may show before the cap counts. */
internal fun loadingPlaceholderMillisFor(isCover: Boolean, overlayShimmer: ImageShimmerPolicy): Long =
    if (isCover && overlayShimmer == ImageShimmerPolicy.Continuous) 1_500L else 0L

internal fun coverFailBlacklistKey(model: Any?): String? =
    (model as? String)?.takeIf { it.isNotBlank() }?.let(::stableImageCacheKey)

internal fun isBlankImageModel(model: Any?): Boolean = model == null || (model is String && model.isBlank())

internal fun coverLogLabel(contentDescription: String?, slotKey: String?): String = slotKey ?: contentDescription ?: "-"

internal fun coverLoadFailedLog(model: Any?, error: Throwable, reason: String, label: String): String =
    "cover_load_failed reason=$reason label=$label host=${imageUrlHostOrNull(model)} error=${error::class.simpleName}"

/** Releases the limit mark once a fresh load finished. */
internal fun coverLimitReleaseBlock(limitMark: CoverRequestLimitMark?): () -> Unit = { limitMark?.released = true }

/**
 * Caps a loading cover: each attempt may load for [placeholderMs] + [capMs]; a capped attempt is
 * restarted ([onRestart]) up to [maxAttempts], the last one ends as [CoverCapOutcome.TimedOut] and
 * marks the controller capped. A load that finishes calls [onReleaseFresh].
 */
internal suspend fun runCoverLoadingCap(
    controller: CoverImageController,
    capMs: Long,
    placeholderMs: Long,
    onTimeout: (CoverCapOutcome, Int) -> Unit,
    onReleaseFresh: () -> Unit,
    onRestart: () -> Unit,
    maxAttempts: Int = 2,
) {
    var attempt = 1
    while (true) {
        val settled = withTimeoutOrNull(placeholderMs + capMs) {
            snapshotFlow { controller.painterState }.first {
                it is AsyncImagePainter.State.Success || it is AsyncImagePainter.State.Error
            }
        }
        if (settled != null) {
            onReleaseFresh()
            return
        }
        if (attempt >= maxAttempts) {
            controller.loadingCapped = true
            onTimeout(CoverCapOutcome.TimedOut, attempt)
            return
        }
        onTimeout(CoverCapOutcome.Retried, attempt)
        attempt++
        onRestart()
    }
}
