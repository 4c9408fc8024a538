package com.yy.myuko.shared.presentation.screen.main.home.component.banner

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.lifecycle.Lifecycle
import co.touchlab.kermit.Logger
import com.yy.myuko.core.platform.logger
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

// [EN] Home banner autoscroll policy, signals and log helpers.
// [CN] 首页 banner 自动滚动的策略、信号与日志辅助函数。

// [EN] Whether the home banner advances automatically; off by default.
// [CN] 首页横幅是否自动推进；默认关闭。
val LocalHomeBannerAutoScrollEnabled = compositionLocalOf { false }

// [EN] Lets callers force a fresh autoscroll round without knowing pager internals.
// [CN] 让调用方能在不了解 pager 内部实现的前提下，强制开启新一轮自动滚动。
val LocalHomeBannerRefreshEpoch = compositionLocalOf { 0 }

// [EN] Lets the pager stop advancing while the home banner is inactive; true by default.
// [CN] 首页横幅不处于活动状态时，让 pager 停止推进；默认为 true。
val LocalHomeBannerActive = compositionLocalOf { true }

// [EN] Lets the pager stop advancing while the banner is covered; false by default.
// [CN] 横幅被遮挡时让 pager 停止推进；默认为 false。
val LocalHomeBannerCovered = compositionLocalOf { false }

/**
 * Wait between automatic advances when autoscroll is enabled.
 */
private val HOME_BANNER_AUTO_SCROLL_INTERVAL = 3.seconds
/**
 * Multiplied by the page count to cap automatic advances. For example, 2 pages give the limit of 6
 * shown in the golden lines.
 */
private const val HOME_BANNER_AUTO_ADVANCE_CIRCLES = 3

// [EN] Logger for home banner autoscroll events.
// [CN] 首页 banner 自动滚动事件的日志器。
val homeBannerAutoScrollLog: Logger by lazy { logger("HomeBanner") }

// [EN] Reports each touch gesture on the banner to `epoch`, from first finger down until all fingers are up.
// [CN] 将横幅上的每次触摸手势（从第一根手指按下到全部抬起）报告给 `epoch`。
fun Modifier.bannerTouchEpoch(epoch: BannerTouchEpoch): Modifier = pointerInput(epoch) {
    awaitEachGesture {
        // Listening on the Initial pass without requiring unconsumed events means the touch is
        // seen before the pager consumes it for a drag.
        awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
        epoch.onTouchDown()
        // The loop waits until no pointer is pressed. A multi-finger touch therefore reports one
        // down and one up.
        do {
            val event = awaitPointerEvent(PointerEventPass.Initial)
        } while (event.changes.any { it.pressed })
        epoch.onTouchUp()
    }
}

// [EN] Reports on every layout how much of the banner is visible in the window.
// [CN] 每次布局时报告横幅在窗口中可见的比例。
fun Modifier.bannerVisibility(epoch: BannerTouchEpoch): Modifier = onGloballyPositioned { coordinates ->
    epoch.onVisibilityCheck()
    // The window bounds are clipped to the window, while `size` is the full layout size. For
    // example, a 300×200 banner with 150×200 in the window gives 0.5.
    val bounds = coordinates.boundsInWindow()
    epoch.updateVisibleFraction(
        bannerVisibleFraction(
            bounds.width,
            bounds.height,
            coordinates.size.width.toFloat(),
            coordinates.size.height.toFloat(),
        ),
    )
}

// [EN] Visible area over full area, clamped to 0..1; 0 when any size is not positive.
// [CN] 可见面积与完整面积之比，限制在 0..1；任一尺寸不为正时为 0。
fun bannerVisibleFraction(
    visibleWidth: Float,
    visibleHeight: Float,
    width: Float,
    height: Float,
): Float {
    // This guard prevents division by zero and negative ratios for banners that are unlaid out or
    // fully off-window.
    if (width <= 0f || height <= 0f || visibleWidth <= 0f || visibleHeight <= 0f) return 0f
    return (visibleWidth * visibleHeight / (width * height)).coerceIn(0f, 1f)
}

// [EN] Autoscroll interval, or null when autoscroll is disabled.
// [CN] 自动滚动间隔；关闭自动滚动时为 null。
@Composable
fun homeBannerAutoScrollDuration(): Duration? =
    if (LocalHomeBannerAutoScrollEnabled.current) HOME_BANNER_AUTO_SCROLL_INTERVAL else null

// [EN] Automatic advance limit: a circle is pageCount forward hops and the limit is three circles;
// [EN] a negative page count gives 0.
// [CN] 自动推进上限：一圈为 pageCount 次前进，上限为三圈；页数为负时为 0。
fun homeBannerAutoAdvanceLimit(pageCount: Int): Int = pageCount.coerceAtLeast(0) * HOME_BANNER_AUTO_ADVANCE_CIRCLES

// [EN] Banner autoscroll log strings.
// [CN] banner 自动滚动日志字符串。
//
// [EN] Golden lines:
//  - "event=home_banner_autoscroll id=0 page=1 state=run"
//  - "event=home_banner_autoscroll id=0 page=0 state=pause reason=lifecycle_started,transitioning,dragging,inactive"
//  - "event=home_banner_autoscroll id=0 page=1 state=interrupted retry=true"
//  - "event=home_banner_autoscroll id=0 page=2 state=advance from=1"
//  - "event=home_banner_autoscroll id=0 page=2 state=capped limit=6"
//
// [CN] 金集样例如上。
fun homeBannerAutoScrollGateLog(
    instanceId: Int,
    visiblePageIndex: Int,
    lifecycleState: Lifecycle.State,
    isTransitioning: Boolean,
    isUserDragging: Boolean,
    isBannerActive: Boolean,
    isCovered: Boolean,
    isSignificantlyVisible: Boolean,
): String {
    // The order of the reasons is fixed and matches the golden lines. Changing it changes the log
    // output.
    val reasons = buildList {
        // Any state below RESUMED is reported with its lowercase name, for example
        // "lifecycle_started".
        if (!lifecycleState.isAtLeast(Lifecycle.State.RESUMED)) add("lifecycle_${lifecycleState.name.lowercase()}")
        if (isTransitioning) add("transitioning")
        if (isUserDragging) add("dragging")
        if (!isBannerActive) add("inactive")
        if (isCovered) add("covered")
        if (!isSignificantlyVisible) add("offscreen")
    }

    // The state is "run" only when no pause reason applies. Otherwise every reason is listed,
    // separated by commas.
    val state = if (reasons.isEmpty()) "run" else "pause reason=${reasons.joinToString(",")}"
    return "event=home_banner_autoscroll id=$instanceId page=$visiblePageIndex state=$state"
}

fun homeBannerAutoScrollInterruptedLog(
    instanceId: Int,
    visiblePageIndex: Int,
): String = "event=home_banner_autoscroll id=$instanceId page=$visiblePageIndex state=interrupted retry=true"

fun homeBannerAutoScrollAdvanceLog(
    instanceId: Int,
    fromPage: Int,
    toPage: Int,
): String = "event=home_banner_autoscroll id=$instanceId page=$toPage state=advance from=$fromPage"

fun homeBannerAutoScrollCappedLog(
    instanceId: Int,
    currentPage: Int,
    limit: Int,
): String = "event=home_banner_autoscroll id=$instanceId page=$currentPage state=capped limit=$limit"

// [EN] A new autoscroll round starts when the touch or refresh epoch changes, the banner becomes active,
// [EN] the host resumes, or a transition ends.
// [CN] 触摸或刷新 epoch 变化、横幅变为活动、宿主恢复或过渡结束时，开启新一轮自动滚动。
fun homeBannerRoundsShouldReset(
    prev: HomeBannerRoundSignals,
    next: HomeBannerRoundSignals,
): Boolean {
    // && binds tighter than ||. Only the rising edges of active and resumed and the falling edge
    // of transitioning reset a round. Becoming inactive or paused never does.
    return next.touchEpoch != prev.touchEpoch ||
        next.refreshEpoch != prev.refreshEpoch ||
        !prev.active && next.active ||
        !prev.resumed && next.resumed ||
        prev.transitioning && !next.transitioning
}

// [EN] Counts as user dragging only when both signals are set.
// [CN] 两个信号同时成立才算用户拖动。
fun isBannerUserDragging(
    isDragged: Boolean,
    isWindowedPageDragging: Boolean,
): Boolean = isDragged && isWindowedPageDragging

// [EN] The user holds the banner while either signal is set.
// [CN] 任一信号成立即视为用户按住横幅。
fun isBannerUserHolding(
    isDown: Boolean,
    isPressed: Boolean,
): Boolean = isDown || isPressed

// [EN] Visible enough once at least half of the banner is on screen.
// [CN] 至少一半横幅在屏幕上即视为足够可见。
fun isBannerVisibleEnough(visibleRatio: Float): Boolean = visibleRatio >= 0.5f

/**
 * Any one condition counts as covered: being outside the carousel, being forced covered, or a
 * modal story being shown.
 */
fun isHomeBannerCovered(
    isWithinCarousel: Boolean,
    isForcedCovered: Boolean,
    hasModalStory: Boolean,
): Boolean = !isWithinCarousel || isForcedCovered || hasModalStory
