package com.yy.myuko.core.ui.foundation.widgets

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.Velocity
import coil3.PlatformContext
import coil3.compose.AsyncImagePainter
import coil3.request.ImageRequest
import coil3.size.Scale
import kotlin.math.abs
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop

/**
 * Follows a list's fling through [connection]: [isNearLanding] turns true once a fling has slowed
 * to under a fiftieth of the viewport ([viewportHeight]) a frame, so images can load before it stops.
 */
class FlingLandingState(private val viewportHeight: () -> Float) {
    private var flinging by mutableStateOf(false)
    private var lastFlingDelta by mutableStateOf(Float.MAX_VALUE)

    val isNearLanding: Boolean
        get() = flinging && abs(lastFlingDelta) < viewportHeight() / 50f

    val connection: NestedScrollConnection = object : NestedScrollConnection {
        override suspend fun onPreFling(available: Velocity): Velocity {
            flinging = true
            lastFlingDelta = Float.MAX_VALUE
            return Velocity.Zero
        }

        override fun onPostScroll(consumed: Offset, available: Offset, source: NestedScrollSource): Offset {
            if (flinging && source == NestedScrollSource.SideEffect) lastFlingDelta = consumed.y
            return Offset.Zero
        }

        override suspend fun onPostFling(consumed: Velocity, available: Velocity): Velocity {
            flinging = false
            return Velocity.Zero
        }
    }

    fun onScrollInProgressChanged(scrolling: Boolean) {
        if (!scrolling) flinging = false
    }
}

@Composable
fun rememberFlingLandingState(viewportHeight: () -> Float): FlingLandingState {
    val height by rememberUpdatedState(viewportHeight)
    return remember { FlingLandingState { height() } }
}

/**
 * Bumps [signal] each time scrolling comes to rest (or a fling is about to land, [isFlungAtTop]),
 * while [active], so images skipped during the scroll are fetched.
 */
@Composable
fun ImageIdleRefetchTriggers(
    signal: ImageIdleRefetchSignal,
    isScrolling: () -> Boolean,
    active: Boolean,
    isFlungAtTop: () -> Boolean = { false },
) {
    val scrolling by rememberUpdatedState(isScrolling)
    val landing by rememberUpdatedState(isFlungAtTop)
    LaunchedEffect(signal, active) {
        if (!active) return@LaunchedEffect
        snapshotFlow { scrolling() && !landing() }
            .distinctUntilChanged()
            .drop(1)
            .collect { busy -> if (!busy) signal.bump() }
    }
}

/**
 * Restarts [painter] after a failed load of [model], up to [maxAttempts] times with a growing
 * pause, and again whenever the app's image retry signal changes.
 */
@Composable
fun AsyncImagePainterAutoRetry(
    model: Any?,
    painter: AsyncImagePainter,
    state: State<AsyncImagePainter.State>,
    maxAttempts: Int = 3,
) {
    val retrySignal = LocalImageRetrySignal.current
    val attempts = remember(model, retrySignal) { intArrayOf(0) }
    val failed = state.value is AsyncImagePainter.State.Error
    LaunchedEffect(model, failed, retrySignal) {
        if (!failed || attempts[0] >= maxAttempts) return@LaunchedEffect
        attempts[0]++
        delay(1_000L * attempts[0])
        painter.restart()
    }
}

/**
 * An image request of [model] decoded at [size] (the size it is shown at); null for an empty size.
 * [context] is the caller's Android context; the JVM image loader takes its own platform context.
 */
fun displaySizedImageRequest(context: Any?, model: String, size: IntSize, contentScale: ContentScale): ImageRequest? {
    if (size.width <= 0 || size.height <= 0) return null
    return ImageRequest.Builder(context as? PlatformContext ?: PlatformContext.INSTANCE)
        .data(model)
        .size(size.width, size.height)
        .scale(if (contentScale == ContentScale.Crop) Scale.FILL else Scale.FIT)
        .build()
}

/** Switches of the animated WebP decoder, set from the performance debug settings. */
object AnimatedWebPRetainSwitch {
    @Volatile
    var retainEnabled: Boolean = true

    @Volatile
    var logDecodeMs: Boolean = false

    @Volatile
    var firstFrameWaitTimeoutMs: Long = 2000L
}
