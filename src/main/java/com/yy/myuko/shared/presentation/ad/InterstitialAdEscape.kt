/*
 * Decides how the app treats a third-party ad page: what kind of page it is, whether the ad shows
 * a usable close control, and whether to apply the app's own close overlay or a letterbox frame.
 * walkCloseEntries walks any node tree within a node budget. It turns each inspected node into a
 * CloseAffordanceCandidate, grades it with closeEntryStateOf and folds the grades through
 * mergeCloseEntryStates, while a CloseEntryVisibilityCollector tracks usable entries that are
 * clipped. decideCloseProbe, overlayAllowedOnPage and overlayProbeEntry turn that grade and the
 * page flags into a probe result, and the two log builders format the same inputs.
 */
package com.yy.myuko.shared.presentation.ad

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.round

internal val APP_CLOSE_OVERLAY_CORNER = AppCloseOverlayCorner.TopStart

/**
 * Keywords are matched as substrings after lowercasing, so "SKIP 5s" matches through "skip".
 */
private val CLOSE_TEXT_KEYWORDS = listOf("关闭", "跳过", "skip", "close", "×", "✕", "✖")

// 关键词匹配
private val CLOSE_ID_KEYWORDS = listOf("close", "skip", "dismiss")

/**
 * True if any of content description, text or id name contains a close keyword. Text counts only
 * when it is at most 6 characters after trimming, so a long label that merely contains "close"
 * does not match. Id names are not trimmed and use their own keyword list. Null or blank inputs
 * never match.
 */
internal fun hasCloseSemantics(
    text: String?,
    contentDescription: String?,
    idName: String?,
): Boolean {
    return contentDescription?.trim()?.lowercase()
        ?.let { it.isNotEmpty() && CLOSE_TEXT_KEYWORDS.any(it::contains) } == true ||
            text?.trim()?.lowercase()
        ?.let { it.isNotEmpty() && it.length <= 6 && CLOSE_TEXT_KEYWORDS.any(it::contains) } == true ||
            idName?.lowercase()?.let {
                it.isNotEmpty() && CLOSE_ID_KEYWORDS.any(it::contains)
            } == true
}

// 完整可见
fun isCloseEntryFullyVisible(
    candidate: CloseAffordanceCandidate,
    minVisibleSidePx: Int,
): Boolean {
    // Each visible side must be at least 90% of the full side, computed in Long so the products
    // cannot overflow Int. For example, a width of 40 needs a visible width of 36 or more. The
    // smaller visible side must also reach minVisibleSidePx, and a zero-size candidate fails.
    return candidate.widthPx > 0 && candidate.heightPx > 0 &&
            candidate.visibleWidthPx.toLong() * 100 >= candidate.widthPx.toLong() * 90 &&
            candidate.visibleHeightPx.toLong() * 100 >= candidate.heightPx.toLong() * 90 &&
            min(candidate.visibleWidthPx, candidate.visibleHeightPx) >= minVisibleSidePx
}

/**
 * Returns null when the node lacks close semantics or is not really on screen (hidden, zero size,
 * outside the window, or alpha below 0.1). A matching node is Usable if clickable, otherwise
 * Pending.
 */
internal fun closeEntryStateOf(candidate: CloseAffordanceCandidate): CloseEntryState? {
    if (!hasCloseSemantics(candidate.text, candidate.contentDescription, candidate.idName)) {
        return null
    }
    if (!candidate.isShown || candidate.widthPx <= 0 || candidate.heightPx <= 0 ||
        !candidate.visibleInWindow ||
        candidate.effectiveAlpha < 0.1f
    ) {
        return null
    }
    return if (candidate.clickable) CloseEntryState.Usable else CloseEntryState.Pending
}

/**
 * Usable ranks above Pending, which ranks above None and null; the loop returns as soon as it sees
 * a Usable state.
 */
internal fun mergeCloseEntryStates(states: Iterable<CloseEntryState?>): CloseEntryState {
    var best = CloseEntryState.None
    for (state in states) {
        when (state) {
            CloseEntryState.Usable -> return CloseEntryState.Usable
            CloseEntryState.Pending -> best = CloseEntryState.Pending
            CloseEntryState.None, null -> Unit
        }
    }
    return best
}

/**
 * Uses an explicit LIFO stack instead of recursion, so the last child pushed is visited first.
 * budget counts real nodes only, not markers, and the walk reports truncation when budget reaches
 * maxNodes. The stack is typed Any? so markers and nodes can share it.
 */
fun <N : Any> walkCloseEntries(
    root: N,
    maxNodes: Int,
    fullPx: Int,
    forEachChild: (N, (N) -> Unit) -> Unit,
    inspect: (N) -> CloseAffordanceCandidate?,
): CloseEntryWalk {
    val visibility = CloseEntryVisibilityCollector(fullPx)
    var best = CloseEntryState.None
    val stack = ArrayDeque<Any?>()
    stack.addLast(root)
    var budget = 0
    while (stack.isNotEmpty() && budget < maxNodes) {
        val node = stack.removeLast()
        // 哨兵
        if (node === LeftClippedEntryMarker) {
            visibility.onLeftClippedEntry()
            continue
        }
        budget++
        @Suppress("UNCHECKED_CAST")
        val real = node as N
        // When inspect returns null, continue also skips forEachChild, so that node's entire
        // subtree is left unvisited.
        val candidate = inspect(real) ?: continue
        val state = closeEntryStateOf(candidate)
        best = mergeCloseEntryStates(listOf(best, state))
        if (state == CloseEntryState.Usable) {
            val before = visibility.openClippedEntries
            // 入口可完全可见
            if (visibility.onUsable(candidate)) break
            // 新增了裁切入口时压入哨兵，子树遍历完后再处理
            if (visibility.openClippedEntries > before) stack.addLast(LeftClippedEntryMarker)
        }
        forEachChild(real) { child -> stack.addLast(child) }
    }
    return CloseEntryWalk(best, budget >= maxNodes, visibility.usableOnlyClipped, visibility.visibility)
}

/**
 * The order of checks matters. Splash needs both GDT flags, isInterstitial wins when isRewardVideo
 * is also set, and a native interstitial counts only on a GDT page.
 */
fun adEscapePageKindOf(
    isInterstitial: Boolean,
    isRewardVideo: Boolean,
    isGdtPage: Boolean,
    isGdtSplash: Boolean,
    isNativeInterstitial: Boolean,
): AdEscapePageKind? {
    return when {
        isGdtSplash && isGdtPage -> AdEscapePageKind.Splash
        isInterstitial -> AdEscapePageKind.Interstitial
        isNativeInterstitial && isGdtPage -> AdEscapePageKind.Interstitial
        isRewardVideo -> AdEscapePageKind.Reward
        else -> null
    }
}

/**
 * Clips each leaf to the window and takes the bounding box of the non-empty results. The box is
 * rejected if it covers more than 85% or less than 10% of the window area. For example, a
 * 1000x2000 window (2,000,000) with an 800x1000 box (800,000, or 40%) returns the box.
 */
internal fun interstitialCardOf(window: ScreenRect, leaves: List<ScreenRect>): ScreenRect? {
    if (window.width.toLong() * window.height <= 0L) return null
    var l = Int.MAX_VALUE
    var t = Int.MAX_VALUE
    var r = Int.MIN_VALUE
    var b = Int.MIN_VALUE
    for (leaf in leaves) {
        val cl = max(leaf.left, window.left)
        val ct = max(leaf.top, window.top)
        val cr = min(leaf.right, window.right)
        val cb = min(leaf.bottom, window.bottom)
        // 退化
        if (cr <= cl || cb <= ct) continue
        l = min(l, cl)
        t = min(t, ct)
        r = max(r, cr)
        b = max(b, cb)
    }
    // If no leaf overlaps the window, l stays Int.MAX_VALUE, so this returns null.
    if (l >= r || t >= b) return null
    val rect = ScreenRect(l, t, r, b)
    val matchArea = rect.width.toLong() * rect.height.toLong()
    val windowArea = window.width.toLong() * window.height.toLong()
    return if (matchArea.toDouble() > windowArea.toDouble() * 0.85 ||
        matchArea.toDouble() < windowArea.toDouble() * 0.1
    ) {
        null
    } else {
        rect
    }
}

/**
 * Applies only on landscape screens (screenW greater than screenH) and never to splash pages. A
 * window that is not taller than it is wide needs canPortrait. For example, with a 2400x1080
 * screen and a window from (660,0) to (1740,1200), the width 1080 is under 2160, so the result is
 * clipped to (660,0,1740,1080).
 */
fun decideLetterbox(
    window: ScreenRect,
    screenW: Int,
    screenH: Int,
    canPortrait: Boolean,
    isSplash: Boolean,
): ScreenRect? {
    if (isSplash || screenW <= screenH || window.width <= 0 || window.height <= 0) return null
    // 宽屏
    if (window.height <= window.width && !canPortrait) return null
    // 宽度接近全屏
    if (window.width >= screenW * 0.9) return null
    val clipped = ScreenRect(
        left = max(window.left, 0),
        top = max(window.top, 0),
        right = min(window.right, screenW),
        bottom = min(window.bottom, screenH),
    )
    return clipped.takeIf { it.width > 0 && it.height > 0 }
}

/**
 * A Pending or None entry becomes Absent only when there is neither a surface nor a web view; if
 * either exists, the result stays Unknown.
 */
fun decideCloseProbe(
    entry: CloseEntryState,
    hasSurface: Boolean,
    hasWebView: Boolean,
): AdCloseProbeResult = when {
    entry == CloseEntryState.Usable -> AdCloseProbeResult.Present
    !hasSurface && !hasWebView -> AdCloseProbeResult.Absent
    else -> AdCloseProbeResult.Unknown
}

/**
 * A missing visibility prints "-" for node and 0x0 for both sizes; " forced=true" is appended only
 * when clipped is set.
 */
fun closeProbeChangeLogLine(
    kind: AdEscapePageKind,
    activity: String,
    entry: CloseEntryState,
    entryClipped: Boolean,
    entryClippedOnly: Boolean,
    visibility: CloseEntryVisibility?,
    elapsedMs: Long,
    clipped: Boolean,
): String =
    "close_probe_change kind=${kind.name.lowercase()} activity=$activity entry=$entry " +
            "clipped=$entryClipped asNone=$entryClippedOnly " +
            "node=${visibility?.node ?: "-"} vis=${visibility?.visibleWidthPx ?: 0}x" +
            "${visibility?.visibleHeightPx ?: 0} full=${visibility?.fullWidthPx ?: 0}x" +
            "${visibility?.fullHeightPx ?: 0} shownMs=$elapsedMs" +
            if (clipped) " forced=true" else ""

/**
 * overlayAllowed is recomputed through overlayAllowedOnPage, so the log agrees with the overlay
 * decision; hasShell is printed under the key webview.
 */
fun closeProbeLogLine(
    kind: AdEscapePageKind,
    activity: String,
    entry: CloseEntryState,
    hasSurface: Boolean,
    hasShell: Boolean,
    isGdt: Boolean,
    overlayThrough: Boolean,
    entryClipped: Boolean,
    visibility: CloseEntryVisibility?,
    clipped: Boolean,
): String =
    "close_probe kind=${kind.name.lowercase()} activity=$activity entry=$entry " +
            "surface=$hasSurface webview=$hasShell isGdt=$isGdt overlayAllowed=${
                overlayAllowedOnPage(
                    kind,
                    isGdt,
                    overlayThrough,
                )
            } clipped=$entryClipped " +
            "vis=${visibility?.visibleWidthPx ?: 0}x" +
            "${visibility?.visibleHeightPx ?: 0} full=${visibility?.fullWidthPx ?: 0}x" +
            "${visibility?.fullHeightPx ?: 0}" +
            if (clipped) " forced=true" else ""

/**
 * An unusable scale (NaN, infinite, or at most 0.01) and a scale of 1 both return pixels
 * unchanged. For example, 300 px at scale 1.5 rounds to 200.
 */
internal fun unscaledLengthPx(pixels: Int, scale: Float): Int {
    if (scale.isNaN() || scale.isInfinite() || scale <= 0.01f) return pixels
    if (scale == 1f) return pixels
    return round(pixels / scale).toInt()
}

/**
 * Multiplies absolute scales and skips unusable ones; for example, [2, -0.5, NaN] gives 1.
 */
internal fun accumulatedScaleOf(scales: Iterable<Float>): Float =
    scales.fold(1f) { acc, raw -> val s = abs(raw); if (s.isNaN() || s.isInfinite() || s <= 0.01f) acc else acc * s }

/**
 * Clamps each alpha to [0, 1] and treats NaN as 0, so [0.5, 0.4] gives 0.2. Once the product
 * reaches 0 it stays 0.
 */
fun effectiveAlphaOf(alphas: Iterable<Float>): Float =
    alphas.fold(1f) { acc, a -> if (acc == 0f) 0f else acc * (if (a.isNaN()) 0f else a.coerceIn(0f, 1f)) }

// 应用自身的关闭 overlay 不参与关闭入口扫描
fun isExcludedFromCloseScan(
    node: Any,
    overlayRoot: Any?,
    tag: Any?,
): Boolean = (overlayRoot != null && node === overlayRoot) || tag === AppCloseOverlayMarker

/**
 * Reward pages never allow the overlay. Splash allows it when not GDT or when overlayThrough is
 * set, and Interstitial always allows it.
 */
fun overlayAllowedOnPage(
    kind: AdEscapePageKind,
    isGdt: Boolean,
    overlayThrough: Boolean,
): Boolean = when (kind) {
    AdEscapePageKind.Reward -> false
    AdEscapePageKind.Splash -> !isGdt || overlayThrough
    AdEscapePageKind.Interstitial -> true
}

/**
 * For kinds with overlayWhenNoCloseEntry, a Usable entry seen after the overlay is inserted is
 * reported as None; every other case passes through unchanged.
 */
fun overlayProbeEntry(
    kind: AdEscapePageKind,
    entry: CloseEntryState,
    overlayInserted: Boolean,
): CloseEntryState {
    if (kind.overlayWhenNoCloseEntry && entry == CloseEntryState.Usable && overlayInserted) {
        return CloseEntryState.None
    }
    return entry
}

/**
 * Only Interstitial pages qualify. A throwing or null read gives false, and the value must equal
 * "1" after trimming.
 */
fun resolveInterstitialForceClipped(
    kind: AdEscapePageKind,
    readProperty: () -> String?,
): Boolean {
    if (kind != AdEscapePageKind.Interstitial) return false
    return runCatching { readProperty() }.getOrNull()?.trim() == "1"
}

/**
 * Gated on overlayWhenNoCloseEntry rather than on the Interstitial kind, with the same "1"
 * property check.
 */
fun resolveInterstitialForceLetterbox(
    kind: AdEscapePageKind,
    readProperty: () -> String?,
): Boolean = kind.overlayWhenNoCloseEntry &&
        runCatching { readProperty() }.getOrNull()?.trim() == "1"

/**
 * Forces the clipped state only for a naturally clipped, usable entry on an Interstitial page when
 * no overlay has been inserted.
 */
fun isCloseEntryClippedForced(
    kind: AdEscapePageKind,
    natural: Boolean,
    entry: CloseEntryState,
    overlayInserted: Boolean,
): Boolean = natural && kind == AdEscapePageKind.Interstitial &&
        entry == CloseEntryState.Usable && !overlayInserted

/**
 * On splash pages AppCloseButton logs as "app_close"; every other reason uses logName.
 */
val InterstitialCloseReason.splashLogName: String
    get() = when (this) {
        InterstitialCloseReason.AppCloseButton -> "app_close"
        else -> logName
    }

internal fun isGdtAdPage(activityClassName: String): Boolean =
    activityClassName.startsWith("com.qq.e.")

/**
 * pluginTarget runs only after the prefix matches. A null target counts as an ad page, and only a
 * privacy-query target excludes the stub.
 */
internal fun isToBidStubAdPage(activityClassName: String, pluginTarget: () -> String?): Boolean =
    activityClassName.startsWith("com.windmill.sdk.host.stub.StubActivity") &&
            pluginTarget()?.endsWith(".privacy.PrivacyQueryActivity") != true

/**
 * A null plugin target gives false.
 */
internal fun isToBidStubInterstitial(activityClassName: String, pluginTarget: () -> String?): Boolean =
    activityClassName.startsWith("com.windmill.sdk.host.stub.StubActivity") &&
            pluginTarget()?.contains("MixedNativeAd") == true

// 清除隐藏状态栏、导航栏及沉浸式相关标志
fun systemUiVisibilityWithBarsShown(flags: Int): Int = flags and 0x1806.inv()
