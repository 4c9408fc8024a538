/*
 * Compose loading indicators and the timing logic that decides when a page loading placeholder is
 * shown. The row, search and page indicators pick between a skin-aware loading image and a
 * ring-plus-text fallback, and the search and page ones stay blank until an appear delay passes.
 * rememberPageLoadingPhase turns a loading flag into Pending, Shown or Hidden. It stretches
 * loading by an optional debug hold, waits an appear delay and then a draw confirmation, and keeps
 * Shown for 500ms after drawing. A PageLoadingDrawnSignal is shared between that function, a
 * SideEffect and the reportPageLoadingDrawn modifier, and an optional PageLoadingRelay is told
 * when the placeholder is shown, drawn and hidden.
 */
package com.yy.myuko.shared.presentation.widget

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import co.touchlab.kermit.Logger

import com.yy.myuko.business.skins.ui.LocalSkinsConfig
import com.yy.myuko.business.skins.ui.SkinsAwareLoadingImage
import com.yy.myuko.business.skins.ui.SkinsLoadingType
import com.yy.myuko.business.skins.ui.isSkinsApplicable
import com.yy.myuko.core.platform.logger
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.core.ui.foundation.widgets.RingProgressIndicator
import com.yy.myuko.shared.presentation.screen.episode.component.rememberDebouncedLoadingVisibility

import kotlin.time.TimeMark

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * The ring and text sizes are shared by every ring-plus-text variant, while LOAD_MORE_IMAGE_SIZE
 * is only the default image size for LoadingIndicatorRow.
 */
private val LOADING_INDICATOR_SIZE = 24.dp
private val LOADING_TEXT_SIZE = 13.sp
private val LOAD_MORE_IMAGE_SIZE = 50.dp

/**
 * 通用的加载指示行。
 *
 * - [type] 非 null、[useSkinImage] 为 true 且皮肤提供了 loading 图片 URL：图片 + 文字（[LoadingImageWithText]）。
 * - [type] 非 null 的其余情况：[SkinsAwareLoadingImage]，占位为圆环 + 文字。
 * - [type] 为 null：圆环 + 文字（[DefaultLoadingIndicatorRow]）。
 */
@Composable
fun LoadingIndicatorRow(
    modifier: Modifier = Modifier,
    text: String = "正在加载…",
    type: SkinsLoadingType? = SkinsLoadingType.Refresh,
    size: Dp = LOAD_MORE_IMAGE_SIZE,
    useSkinImage: Boolean = false,
) {
    // With useSkinImage, a skin URL is looked up first, and only a non-null URL switches to the
    // stacked image-plus-text layout. A missing URL falls through to exactly the same call as the
    // plain non-null type branch.
    if (type != null && useSkinImage) {
        val url = skinsLoadingImageUrl(type)
        if (url != null) {
            LoadingImageWithText(modifier = modifier, text = text, imageUrl = url, type = type, size = size)
        } else {
            SkinsAwareLoadingImage(type, size, modifier) { DefaultLoadingIndicatorRow(text = text) }
        }
    } else if (type != null) {
        SkinsAwareLoadingImage(type, size, modifier) { DefaultLoadingIndicatorRow(text = text) }
    } else {
        DefaultLoadingIndicatorRow(modifier = modifier, text = text)
    }
}

/**
 * 默认 loading 视觉（圆环 + 文字）。
 */
@Composable
private fun DefaultLoadingIndicatorRow(
    modifier: Modifier = Modifier,
    text: String,
) {
    // The ring and text are centered as a group with the theme's medium gap between them.
    Row(
        horizontalArrangement = Arrangement.spacedBy(space = MyukoTheme.paddings.medium, alignment = Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
        modifier = modifier,
    ) {
        RingProgressIndicator(
            modifier = Modifier.testTag("loading_row_ring").size(LOADING_INDICATOR_SIZE),
            color = MyukoTheme.colorScheme.brandColor,
        )
        LoadingRowText(text = text)
    }
}

/**
 * The text is stacked under a skin image, but is suppressed while the image's placeholder is on
 * screen, because that placeholder already renders the same text.
 */
@Composable
private fun LoadingImageWithText(
    modifier: Modifier,
    text: String,
    imageUrl: String,
    type: SkinsLoadingType,
    size: Dp,
) {
    // 占位（圆环 + 文字）显示期间为 true，此时不再单独显示文字。imageUrl 变化时重置。
    val imageLoaded = remember(imageUrl) { mutableStateOf(false) }
    Column(
        verticalArrangement = Arrangement.spacedBy(space = MyukoTheme.paddings.medium, alignment = Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
        modifier = modifier,
    ) {
        // The DisposableEffect runs only while the placeholder is in composition. It raises the
        // flag on entry and lowers it on dispose, so the flag tracks placeholder presence rather
        // than a load callback.
        SkinsAwareLoadingImage(type, size, placeholder = {
            DisposableEffect(imageUrl) {
                imageLoaded.value = true
                onDispose { imageLoaded.value = false }
            }
            DefaultLoadingIndicatorRow(text = text)
        })
        // The flag is false once the placeholder has left composition (or before it ever entered),
        // so the text then appears below the image exactly once.
        if (!imageLoaded.value) {
            LoadingRowText(text = text)
        }
    }
}

/**
 * Every variant of the row and image-with-text layouts uses this one styled text, tagged for
 * tests.
 */
@Composable
private fun LoadingRowText(text: String) {
    Text(
        modifier = Modifier.testTag("loading_row_text"),
        text = text,
        color = MyukoTheme.colorScheme.textAndIconColorPrimary,
        style = MyukoTheme.typography.bodySmall.copy(fontSize = LOADING_TEXT_SIZE)
    )
}

/** 分页功能首屏 loading 图片的渲染尺寸。 */
private val PAGE_LOADING_IMAGE_SIZE = 120.dp

/**
 * 搜索的「正在加载」状态：[SkinsAwareLoadingImage]（SkinsLoadingType.Search, 100dp）下方跟一行提示文字。
 * 延迟 [delayMs] 后才显示，之前为透明占位。
 *
 * @param text 加载提示文字。
 * @param delayMs 出现延迟毫秒（默认 300ms）。
 */
@Composable
fun SearchLoadingIndicator(
    modifier: Modifier = Modifier,
    delayMs: Long = 300L,
    text: String = "正在努力为您查找(ง •_•)ง",
) {
    // Until the delay elapses, an empty Box with the caller's modifier keeps the layout slot
    // without showing anything.
    val visible = rememberDelayedAppearance(delayMs)
    if (!visible) {
        // 出现前透明占位。
        Box(modifier)
        return
    }
    Column(
        verticalArrangement = Arrangement.spacedBy(space = MyukoTheme.paddings.medium, alignment = Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
        modifier = modifier,
    ) {
        // The placeholder here is only a ring, since the hint text is always drawn below whether
        // or not the skin image is available.
        SkinsAwareLoadingImage(SkinsLoadingType.Search, SEARCH_LOADING_IMAGE_SIZE, placeholder = {
            RingProgressIndicator(
                modifier = Modifier.size(LOADING_INDICATOR_SIZE),
                color = MyukoTheme.colorScheme.brandColor,
            )
        })
        Text(
            modifier = Modifier.testTag("search_loading_text"),
            text = text,
            color = MyukoTheme.colorScheme.textAndIconColorSecondary,
            style = MyukoTheme.typography.bodySmall.copy(fontSize = LOADING_TEXT_SIZE),
        )
    }
}

private val SEARCH_LOADING_IMAGE_SIZE = 100.dp

/**
 * 分页功能首屏 loading。
 *
 * @param delayMs 出现延迟毫秒；≤ 0 时立即显示。
 * @param content 出现前显示的内容；为 null 时显示空的 [Box]。
 */
@Composable
fun PageLoadingIndicator(
    modifier: Modifier = Modifier,
    delayMs: Long = 300L,
    content: (@Composable () -> Unit)? = null,
) {
    // Before the delay elapses, a caller-supplied content replaces the empty Box, but it is
    // rendered without the modifier.
    val visible = rememberDelayedAppearance(delayMs)
    if (!visible) {
        // 尚未到显示时机——先显示 caller 的 content 作为占位。
        if (content != null) {
            content()
        } else {
            Box(modifier = modifier)
        }
        return
    }
    SkinsAwareLoadingImage(
        type = SkinsLoadingType.Page,
        size = PAGE_LOADING_IMAGE_SIZE,
        modifier = modifier,
        placeholder = {
            RingProgressIndicator(
                modifier = Modifier.size(LOADING_INDICATOR_SIZE),
                color = MyukoTheme.colorScheme.brandColor,
            )
        },
    )
}

private val pageLoadingLogger: Logger = logger("PageLoadingTiming")

/**
 * 导航发起已过 [navStartElapsedMs] 毫秒时，loading 还需等待的毫秒数（不小于 0）。
 *
 * 传 null 或负值 → 返回 [delayMs]。
 */
fun pageLoadingAppearDelayMs(
    navStartElapsedMs: Long?,
    delayMs: Long = 300L,
): Long {
    // Subtracts the time already spent since navigation started. For example, elapsed 120 with
    // delay 300 waits 180 more, while elapsed 450 gives 0 and shows at once.
    if (navStartElapsedMs == null || navStartElapsedMs < 0) return delayMs
    val relative = navStartElapsedMs
    return (delayMs - relative).coerceAtLeast(0L)
}

/**
 * delayMs 只在首次组合时读取，经 `rememberDebouncedLoadingVisibility` 延迟出现；
 * 传 0 或负值直接返回 true。
 */
@Composable
private fun rememberDelayedAppearance(delayMs: Long): Boolean {
    // The value is remembered, so later delayMs changes are ignored. A negative value is clamped
    // to 0 for the debounce helper, and the delay <= 0 check returns true without waiting for it.
    val delay = remember { delayMs }
    val visible = rememberDebouncedLoadingVisibility(
        loading = true, appearDelayMs = delay.coerceAtLeast(0L), minDwellMs = 0L,
    )
    return delay <= 0L || visible
}

@Composable
fun rememberNavStartAppearDelayMs(
    waitForNavTransition: Boolean,
    navStartMark: TimeMark,
): Long {
    // The holder keeps the start mark across recompositions. The first computation with
    // waitForNavTransition true consumes it, so a later true recomputation sees null and falls
    // back to the full 300ms.
    val holder = remember { NavStartHolder(mark = navStartMark) }
    // The result is recomputed only when waitForNavTransition flips. False always yields 300, and
    // true yields, for example, 200 when navigation began 100ms ago.
    return remember(waitForNavTransition) {
        if (!waitForNavTransition) {
            300L
        } else {
            // 导航起点只消费一次。
            val mark = holder.mark
            holder.mark = null
            pageLoadingAppearDelayMs(navStartElapsedMs = mark?.elapsedNow()?.inWholeMilliseconds)
        }
    }
}

@Composable
fun rememberPageLoadingDrawnSignal(): PageLoadingDrawnSignal {
    // One instance survives recomposition, so the drawing modifier and the phase function observe
    // the same flags.
    return remember { PageLoadingDrawnSignal() }
}

/**
 * loading 占位当前是否上树：phase 不为 [PageLoadingPhase.Hidden] 时为 true。
 */
@Composable
fun rememberPageLoadingShown(
    loading: Boolean,
    holdMs: Long = PageLoadingDebugHold.holdMs,
    relay: PageLoadingRelay? = null,
    appearDelayMs: Long? = null,
): Boolean {
    // Pending and Shown both count as on-tree, so this is true as soon as loading starts, before
    // the appear delay.
    val phase = rememberPageLoadingPhase(loading, debugHoldMs = holdMs, relay = relay, appearDelayMs = appearDelayMs)
    return phase != PageLoadingPhase.Hidden
}

/**
 * 决定 loading 占位的三态 [PageLoadingPhase]：
 * - [PageLoadingPhase.Shown]：已出现，且仍在 loading 或处于出现后的保持期。
 * - [PageLoadingPhase.Pending]：仍在 loading（含 debug hold），但尚未出现。
 * - [PageLoadingPhase.Hidden]：其余情况。
 */
@Composable
fun rememberPageLoadingPhase(
    loading: Boolean,
    debugHoldMs: Long = PageLoadingDebugHold.holdMs,
    relay: PageLoadingRelay? = null,
    appearDelayMs: Long? = null,
    /** debug hold 的计时起点。null → 完整 hold [debugHoldMs]。 */
    navStartMark: TimeMark? = null,
    drawnSignal: PageLoadingDrawnSignal? = null,
    /** 为 true 时使用 relay 的 drawnAppearDelayMs 作为出现延迟，否则用 appearDelayMs。 */
    relayOnlyAfterDrawn: Boolean = false,
    /**
     * loading 段结束后回调 [PageLoadingSegment]。
     * null → 不上报。
     */
    onSegmentEnd: ((PageLoadingSegment) -> Unit)? = null,
): PageLoadingPhase {
    // Long-running work is launched in this composition scope instead of inside the LaunchedEffect
    // body. Restarting that effect when its keys change therefore does not cancel the hold timer
    // or the post-appear loop.
    val scope = rememberCoroutineScope()

    // debug hold 期间即使 loading=false 也继续视为 loading。
    var debugHolding by remember { mutableStateOf(false) }
    val holdAnchor = remember { NavStartHolder(navStartMark) }

    // Starting to load begins a debug hold that keeps effectiveLoading true after loading ends.
    // For example, with a 1000ms hold and a mark 400ms old, the hold lasts 600ms. The mark is
    // consumed on first use, so later loads hold the full time, and a mark older than the hold
    // skips it.
    LaunchedEffect(loading) {
        if (loading && debugHoldMs > 0L && !debugHolding) {
            // 扣除自起点以来已过去的时间；起点只用一次。
            val mark = holdAnchor.mark
            val elapsedMs = mark?.elapsedNow()?.inWholeMilliseconds?.coerceAtLeast(0L) ?: 0L
            holdAnchor.mark = null
            val remainingMs = debugHoldMs - elapsedMs
            if (remainingMs <= 0L) return@LaunchedEffect
            debugHolding = true
            scope.launch {
                delay(remainingMs)
                debugHolding = false
            }
        }
    }
    val effectiveLoading = loading || debugHolding
    val effectiveLoadingState = rememberUpdatedState(effectiveLoading)

    // 未传入 signal 时内部新建一个，并在出现后视 composed 为已绘制。
    val signal = drawnSignal ?: remember { PageLoadingDrawnSignal() }
    // Without an external signal, nothing calls reportPageLoadingDrawn, so being composed as Shown
    // is treated as drawn.
    val assumeDrawnWhenComposed = drawnSignal == null

    var appeared by remember { mutableStateOf(false) }
    // 绘制后的保持期（500ms）内为 true。
    var holding by remember { mutableStateOf(false) }
    val segment = remember { PageLoadingSegmentTrack() }
    val onSegmentEndState = rememberUpdatedState(onSegmentEnd)

    // Reruns whenever effective loading or appearance changes. Setting appeared below restarts it
    // and cancels this body, which is why the tracking loop runs in the outer scope.
    LaunchedEffect(effectiveLoading, appeared) {
        // loading 在出现前就已结束：以未显示结束本段。
        if (!effectiveLoading && !appeared && segment.active) {
            segment.active = false
            onSegmentEndState.value?.invoke(PageLoadingSegment(false, 0L, segment.relayed))
        }
        if (!effectiveLoading || appeared) return@LaunchedEffect
        // The relay supplies either its normal or its after-drawn delay, and without a relay the
        // default is 300ms.
        val relayDelayMs: Long = if (relay != null) {
            if (relayOnlyAfterDrawn) relay.drawnAppearDelayMs else relay.appearDelayMs
        } else {
            300L
        }
        // A segment opens once per loading episode and is marked relayed when the relay asked for
        // zero delay.
        if (!segment.active) {
            segment.active = true
            segment.relayed = relayDelayMs == 0L
        }
        // The shorter delay wins. For example, a relay delay of 0 with appearDelayMs null appears
        // immediately, while 300 and 150 waits 150ms.
        delay(minOf(relayDelayMs, appearDelayMs ?: 300L))
        val relayedAfterDrawn = relayOnlyAfterDrawn && relayDelayMs == 0L
        // With an external signal, the code waits for a frame with a strictly later timestamp than
        // the current one before appearing. This is skipped when the relay already confirmed
        // drawing with a zero delay.
        if (!assumeDrawnWhenComposed && !relayedAfterDrawn) {
            // 等到比当前帧更晚的一帧。
            val firstFrameNanos = withFrameNanos { it }
            while (withFrameNanos { it } <= firstFrameNanos) {
                // 继续等待下一帧
            }
        }
        // These flags are cleared before appearing so that values left over from a previous
        // segment cannot count as drawn for this one.
        signal.drawn = false
        signal.composedShown = false
        appeared = true
        relay?.markShown()
        scope.launch {
            var drawnAtNanos = 0L
            // The loop checks once per frame. composedShown is set by the SideEffect after a Shown
            // composition, and drawn is set by that or by the modifier. If loading ends before any
            // draw, appearance is undone without the 500ms hold.
            while (true) {
                drawnAtNanos = withFrameNanos { it }
                if (assumeDrawnWhenComposed && signal.composedShown) signal.drawn = true
                if (signal.drawn) {
                    relay?.markDrawn()
                    holding = true
                    delay(500L)
                    break
                }
                if (!effectiveLoadingState.value) {
                    // 绘制前 loading 已结束。
                    appeared = false
                    relay?.markHidden()
                    return@launch
                }
            }
            // The wait after the hold returns immediately if loading already ended during the
            // 500ms.
            holding = false
            // 等待 loading 结束。
            snapshotFlow { effectiveLoadingState.value }
                .first { !it }
            // The segment is closed here only if the earlier not-shown path did not close it.
            // Shown time runs from the frame where drawing was seen to a frame after loading
            // ended. For example, 1_000_000_000ns to 1_750_000_000ns gives 750ms.
            val wasActive = segment.active
            segment.active = false
            appeared = false
            relay?.markHidden(true)
            if (!wasActive || onSegmentEndState.value == null) return@launch
            val endNanos = withFrameNanos { it }
            val shownMs = ((endNanos - drawnAtNanos) / 1_000_000L).coerceAtLeast(0L)
            onSegmentEndState.value?.invoke(PageLoadingSegment(true, shownMs, segment.relayed))
        }
    }
    // holding keeps the phase Shown for the post-draw hold even after loading has ended, and
    // appeared alone without loading or holding counts as Hidden.
    val phase = when {
        appeared && (effectiveLoading || holding) -> PageLoadingPhase.Shown
        effectiveLoading -> PageLoadingPhase.Pending
        else -> PageLoadingPhase.Hidden
    }
    // This runs after each successful composition, so the frame loop sees composedShown only once
    // Shown has actually been committed.
    SideEffect { signal.composedShown = phase == PageLoadingPhase.Shown }
    return phase
}

/**
 * 绘制内容后将 [signal] 标记为已绘制。
 */
fun Modifier.reportPageLoadingDrawn(signal: PageLoadingDrawnSignal): Modifier =
    drawWithContent { drawContent(); signal.drawn = true }

/**
 * The relay is recreated only if the composition scope changes, and its own work runs in that
 * scope.
 */
@Composable
fun rememberPageLoadingRelay(): PageLoadingRelay {
    val scope = rememberCoroutineScope()
    return remember(scope) { PageLoadingRelay(scope) }
}

/**
 * Returns null when skins do not apply or the skin has no loading config, which sends callers to
 * the ring-plus-text fallback.
 */
@Composable
private fun skinsLoadingImageUrl(type: SkinsLoadingType): String? {
    val skins = LocalSkinsConfig.current
    if (!skins.isSkinsApplicable()) return null
    return when (type) {
        SkinsLoadingType.Page -> skins.loading?.page
        SkinsLoadingType.Search -> skins.loading?.search
        SkinsLoadingType.Refresh -> skins.loading?.refresh
    }
}
