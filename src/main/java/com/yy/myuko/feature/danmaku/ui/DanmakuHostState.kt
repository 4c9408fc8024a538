package com.yy.myuko.feature.danmaku.ui

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Size
import com.yy.myuko.feature.danmaku.api.DanmakuLocation
import com.yy.myuko.feature.danmaku.config.DanmakuConfig
import com.yy.myuko.feature.danmaku.dfm.DfmPositionedLayer
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The built-in danmaku host: keeps the danmaku on screen in lanes (scrolling right to left, or
 * fixed at the top or bottom) and the positioned ones in [positionedLayer], on its own frame clock
 * that stands still while paused. [DanmakuHost] measures and draws it; its danmaku can be tapped.
 */
@Stable
class DanmakuHostState(
    config: DanmakuConfig = DanmakuConfig(),
    override val fixedPresentDurationMillis: Long = 5_000L,
) : DanmakuGestureTarget {
    var config: DanmakuConfig by mutableStateOf(config)

    /** Container size in px, written by [DanmakuLayout]. */
    override var hostWidth: Float by mutableFloatStateOf(0f)
    override var hostHeight: Float by mutableFloatStateOf(0f)

    /** Host frame time (ns): advances with the frame clock only while not paused. */
    internal val frameTimeNanosState = mutableLongStateOf(0L)
    private var lastClockNanos = -1L

    private var hostPaused: Boolean by mutableStateOf(false)

    /** The danmaku a tap paused, and the one pinned; both stand still while set. */
    override var pausedDanmakuId: String? by mutableStateOf(null)
        private set
    var pinnedDanmakuId: String? by mutableStateOf(null)
        private set

    internal val items = mutableStateListOf<DanmakuItem>()
    val positionedLayer = DfmPositionedLayer()

    /** Set by [DanmakuHost] once it can measure text; until then nothing can be placed. */
    internal var measure: ((String) -> DanmakuTextSize)? = null
    internal var density: Float = 1f

    private val reserved = LinkedHashMap<String, Int>()
    private var reservedMax by mutableIntStateOf(0)
    private val ready = MutableStateFlow(0)
    private val repopulator = DanmakuRepopulator(frameTimeNanosState) { p, startNanos -> place(p, startNanos, force = false) }

    override val topReservedPx: Int get() = reservedMax

    override val readyGeneration: StateFlow<Int> = ready.asStateFlow()

    override fun setPaused(paused: Boolean) {
        hostPaused = paused
    }

    /** Called by [DanmakuHost] when it (re)attaches with a measurer; asks for the visible danmaku again. */
    internal fun attach(measure: (String) -> DanmakuTextSize, density: Float) {
        this.measure = measure
        this.density = density
        ready.value++
    }

    internal fun detach() {
        measure = null
        lastClockNanos = -1L
    }

    /** Advances the host clock by the time since the last frame, unless paused, and drops what ran out. */
    internal fun onFrame(clockNanos: Long) {
        val delta = if (lastClockNanos < 0L) 0L else clockNanos - lastClockNanos
        lastClockNanos = clockNanos
        // The host clock starts at the frame clock, so back-dated repopulated danmaku stay positive.
        if (frameTimeNanosState.longValue == 0L) frameTimeNanosState.longValue = clockNanos
        if (hostPaused || delta <= 0L) return
        val now = frameTimeNanosState.longValue + delta
        frameTimeNanosState.longValue = now
        // A held danmaku keeps its place: its start moves along with the clock.
        val held = setOfNotNull(pausedDanmakuId, pinnedDanmakuId)
        if (held.isNotEmpty()) {
            for (i in items.indices) {
                val item = items[i]
                if (item.presentation.id in held) items[i] = item.copy(startNanos = item.startNanos + delta)
            }
        }
        items.removeAll { it.isGone(now, hostWidth, speedPxPerNano(), fixedPresentDurationMillis) }
        positionedLayer.removeExpired(now / 1_000_000L)
    }

    override suspend fun trySend(
        presentation: DanmakuPresentation,
        videoPlaybackTimeMs: Long,
        displayWidthPx: Int,
        durationMs: Long,
        playbackSpeed: Float,
    ): Boolean = place(presentation, frameTimeNanosState.longValue, force = false)

    override suspend fun send(presentation: DanmakuPresentation) {
        place(presentation, frameTimeNanosState.longValue, force = true)
    }

    override suspend fun clear() {
        items.clear()
        positionedLayer.clear()
    }

    override fun toggleDanmakuPaused(danmakuId: String?) {
        pausedDanmakuId = if (danmakuId == null || danmakuId == pausedDanmakuId) null else danmakuId
    }

    override fun pinDanmaku(danmakuId: String?) {
        pinnedDanmakuId = danmakuId
    }

    override fun removeDanmakuById(danmakuId: String) {
        items.removeAll { it.presentation.id == danmakuId }
        positionedLayer.remove(danmakuId)
        if (pausedDanmakuId == danmakuId) pausedDanmakuId = null
        if (pinnedDanmakuId == danmakuId) pinnedDanmakuId = null
    }

    override fun reserveTop(owner: String, heightPx: Int) {
        if (heightPx <= 0) reserved.remove(owner) else reserved[owner] = heightPx
        reservedMax = reserved.values.maxOrNull() ?: 0
    }

    override suspend fun repopulate(items: List<DanmakuPresentation>, videoPlaybackTimeMs: Long) {
        clear()
        repopulator.repopulate(items, videoPlaybackTimeMs)
    }

    override fun release() {
        items.clear()
        positionedLayer.clear()
        reserved.clear()
        reservedMax = 0
        pausedDanmakuId = null
        pinnedDanmakuId = null
    }

    /** Where item stands at the host time [nowNanos]: its left and top in px. */
    internal fun positionOf(item: DanmakuItem, nowNanos: Long): Pair<Float, Float> {
        val top = topReservedPx + item.lane * laneHeightPx(item.size.height)
        return when (item.location) {
            DanmakuLocation.NORMAL -> hostWidth - (nowNanos - item.startNanos) * speedPxPerNano() to top
            DanmakuLocation.TOP -> (hostWidth - item.size.width) / 2f to top
            DanmakuLocation.BOTTOM ->
                (hostWidth - item.size.width) / 2f to hostHeight - (item.lane + 1) * laneHeightPx(item.size.height)
        }
    }

    /** The canvas draws with the style's alpha. */
    override val canvasAlpha: Float get() = config.style.alpha

    override fun hitTest(x: Float, y: Float, touchTarget: Size?): DanmakuHitTarget? =
        pickDanmakuHit(items.map(::hitTargetOf), x, y, touchTarget)

    override fun findHitTarget(id: String): DanmakuHitTarget? =
        items.firstOrNull { it.presentation.id == id }?.let(::hitTargetOf)

    /** Where [item] stands now, as a hit target. */
    private fun hitTargetOf(item: DanmakuItem): DanmakuHitTarget {
        val (left, top) = positionOf(item, frameTimeNanosState.longValue)
        return DanmakuHitTarget(item.presentation.danmaku, left, top, item.size.width, item.size.height)
    }

    private fun laneHeightPx(textHeight: Float): Float = textHeight + config.safeSeparation.value * density / 2f

    private fun speedPxPerNano(): Float = config.speed * density * config.playbackSpeed / 1_000_000_000f

    /**
     * Puts [presentation] in the first lane of its kind that has room at [startNanos]; with [force]
     * the lane whose last danmaku is furthest along takes it when none has room.
     */
    private fun place(presentation: DanmakuPresentation, startNanos: Long, force: Boolean): Boolean {
        val measure = measure ?: return false
        if (hostWidth <= 0f || hostHeight <= 0f) return false
        val now = frameTimeNanosState.longValue
        val danmaku = presentation.danmaku
        danmaku.positioned?.let { spec ->
            return positionedLayer.place(presentation, spec, startNanos / 1_000_000L, now / 1_000_000L)
        }
        val location = danmaku.location
        val cfg = config
        val enabled = when (location) {
            DanmakuLocation.NORMAL -> cfg.enableFloating
            DanmakuLocation.TOP -> cfg.enableTop
            DanmakuLocation.BOTTOM -> cfg.enableBottom
        }
        if (!enabled && !presentation.isSelf) return false
        val size = measure(danmaku.text)
        val laneHeight = laneHeightPx(size.height)
        val usable = (hostHeight - topReservedPx) * if (location == DanmakuLocation.NORMAL) cfg.displayArea else 1f
        val lanes = (usable / laneHeight).toInt()
        if (lanes <= 0) return false
        val separation = cfg.safeSeparation.value * density
        val speed = speedPxPerNano()
        var bestLane = 0
        var bestRoom = Float.NEGATIVE_INFINITY
        for (lane in 0 until lanes) {
            val room = laneRoom(lane, location, startNanos, separation, speed)
            if (room >= 0f) {
                items.add(DanmakuItem(presentation, location, lane, size, startNanos))
                return true
            }
            if (room > bestRoom) {
                bestRoom = room
                bestLane = lane
            }
        }
        if (!force && cfg.preventOverlap) return false
        items.add(DanmakuItem(presentation, location, bestLane, size, startNanos))
        return true
    }

    /**
     * How much room [lane] has for a danmaku starting at [startNanos]: for scrolling lanes the gap
     * behind its last danmaku, for fixed lanes the time (as a negative number) until it frees.
     */
    private fun laneRoom(lane: Int, location: DanmakuLocation, startNanos: Long, separation: Float, speed: Float): Float {
        var room = Float.POSITIVE_INFINITY
        for (item in items) {
            if (item.lane != lane || item.location != location) continue
            room = if (location == DanmakuLocation.NORMAL) {
                // The tail of the lane's last danmaku must have entered, plus the separation.
                val tail = hostWidth - (startNanos - item.startNanos) * speed + item.size.width + separation
                minOf(room, hostWidth - tail)
            } else {
                val leftNanos = item.startNanos + fixedPresentDurationMillis * 1_000_000L - startNanos
                if (leftNanos > 0L) minOf(room, -leftNanos.toFloat()) else room
            }
        }
        return room
    }
}

/** The measured size of a danmaku's text, in px. */
data class DanmakuTextSize(val width: Float, val height: Float)

/** One danmaku placed in a lane, since the host time [startNanos]. */
internal data class DanmakuItem(
    val presentation: DanmakuPresentation,
    val location: DanmakuLocation,
    val lane: Int,
    val size: DanmakuTextSize,
    val startNanos: Long,
) {
    fun isGone(nowNanos: Long, hostWidth: Float, speedPxPerNano: Float, fixedMillis: Long): Boolean =
        if (location == DanmakuLocation.NORMAL) {
            hostWidth - (nowNanos - startNanos) * speedPxPerNano + size.width < 0f
        } else {
            nowNanos - startNanos > fixedMillis * 1_000_000L
        }
}
