package com.yy.myuko.feature.danmaku.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import com.yy.myuko.feature.danmaku.api.DanmakuInfo
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** A danmaku as a render host shows it. */
data class DanmakuPresentation(
    val danmaku: DanmakuInfo,
    val isSelf: Boolean = danmaku.isSelf,
) {
    val id: String get() = danmaku.id
}

/** Whether taps on danmaku are routed to them (off: taps go through to the player). */
val LocalDanmakuTapEnabled = compositionLocalOf { true }

private val NeverReady: StateFlow<Int> = MutableStateFlow(0).asStateFlow()

/** What shows danmaku over the player: sessions send to it, the player pauses it. */
interface DanmakuRenderHost {
    /** Height reserved at the top (the largest reservation of any owner), in px. */
    val topReservedPx: Int

    /** How long a fixed (top/bottom) danmaku stays, in ms. */
    val fixedPresentDurationMillis: Long

    /** Bumped each time the host (re)gets a surface and wants the visible danmaku again. */
    val readyGeneration: StateFlow<Int> get() = NeverReady

    fun setPaused(paused: Boolean)

    /** Shows [presentation] when the host has room for it now; false when it was dropped. */
    suspend fun trySend(
        presentation: DanmakuPresentation,
        videoPlaybackTimeMs: Long,
        displayWidthPx: Int,
        durationMs: Long,
        playbackSpeed: Float,
    ): Boolean

    /** Shows [presentation] whatever the crowding (the user's own danmaku). */
    suspend fun send(presentation: DanmakuPresentation)

    suspend fun clear()

    fun toggleDanmakuPaused(danmakuId: String?)

    fun pinDanmaku(danmakuId: String?)

    fun removeDanmakuById(danmakuId: String)

    /** Reserves [heightPx] at the top for [owner]; 0 or less takes the reservation back. */
    fun reserveTop(owner: String, heightPx: Int)

    /** Replaces what is shown by [items], placed as at [videoPlaybackTimeMs]. */
    suspend fun repopulate(items: List<DanmakuPresentation>, videoPlaybackTimeMs: Long)

    fun release()
}

/** A host that draws its danmaku itself, in [Content]. */
interface DanmakuRenderHostContent : DanmakuRenderHost {
    @Composable
    fun Content(modifier: Modifier)
}

/** A host that draws nothing (it stands in until a real host exists). */
interface DanmakuPlaceholderHost : DanmakuRenderHost

/** A host whose danmaku can be tapped: hit tests, and the danmaku paused by a tap. */
interface DanmakuGestureTarget : DanmakuRenderHost {
    val hostWidth: Float
    val hostHeight: Float

    /** The danmaku a tap paused (its menu is open); null when none. */
    val pausedDanmakuId: String?

    /** Alpha the danmaku canvas draws with, for the menu over it. */
    val canvasAlpha: Float

    /** The danmaku at ([x], [y]); a target smaller than [touchTarget] counts as that big. */
    fun hitTest(x: Float, y: Float, touchTarget: Size?): DanmakuHitTarget?

    /** Where the danmaku [id] is now; null once it left the screen. */
    fun findHitTarget(id: String): DanmakuHitTarget?

    /** The hit candidates now, for diagnostics. */
    fun diagHitCandidates(): List<DanmakuHitTarget> = emptyList()

    /** A note on a tap at ([x], [y]) that hit nothing, for diagnostics. */
    fun diagDownNote(x: Float, y: Float): String = ""
}

/** Where a danmaku is on the host, in px. */
data class DanmakuHitTarget(
    val danmaku: DanmakuInfo,
    val left: Float,
    val top: Float,
    val width: Float,
    val height: Float,
) {
    val id: String get() = danmaku.id

    val x: Float get() = left

    val y: Float get() = top
}

/**
 * Extra drawing around a danmaku's text: the host keeps [extraStartPx] before and [extraEndPx]
 * after the text, and calls [drawBehind] and [drawFront] with the danmaku's box.
 */
interface DanmakuDecoration {
    val extraStartPx: Int
    val extraEndPx: Int

    fun DrawScope.drawBehind(x: Float, y: Float, width: Int, height: Int)

    fun DrawScope.drawFront(x: Float, y: Float, width: Int, height: Int)
}

/** Gives a danmaku its decoration; null for none. */
fun interface DanmakuDecorator {
    fun decorationFor(danmaku: DanmakuInfo): DanmakuDecoration?
}

/**
 * A count badge after the text ("×n"): [count] at first, then what [displayCount] reads each
 * frame; drawn darker while [isPressed]. [folded] marks a fold of repeated danmaku.
 */
class DanmakuCountBadge(
    val count: Int,
    val folded: Boolean,
    private val isPressed: () -> Boolean,
    private val displayCount: () -> Int = { count },
) : DanmakuDecoration {
    override val extraStartPx: Int get() = 0

    override val extraEndPx: Int get() = BADGE_GAP_PX + BADGE_WIDTH_PX

    /** The text the badge shows now. */
    val label: String get() = "×" + displayCount()

    override fun DrawScope.drawBehind(x: Float, y: Float, width: Int, height: Int) = Unit

    override fun DrawScope.drawFront(x: Float, y: Float, width: Int, height: Int) {
        val left = x + width - BADGE_WIDTH_PX
        val badgeHeight = height * 0.8f
        drawRoundRect(
            color = if (isPressed()) PressedColor else BadgeColor,
            topLeft = Offset(left, y + (height - badgeHeight) / 2),
            size = Size(BADGE_WIDTH_PX.toFloat(), badgeHeight),
            cornerRadius = CornerRadius(badgeHeight / 2),
        )
    }

    private companion object {
        const val BADGE_WIDTH_PX = 48
        const val BADGE_GAP_PX = 8
        val BadgeColor = Color(0x66FFFFFF)
        val PressedColor = Color(0x99FFFFFF)
    }
}
