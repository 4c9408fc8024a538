package com.yy.myuko.shared.presentation.ad

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.SurfaceView
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.TextView
import co.touchlab.kermit.Logger
import com.yy.myuko.core.platform.logger
import kotlin.time.TimeSource

val interstitialEscapeLogger: Logger = logger("Advertising.InterstitialEscape")

// ---- View-hierarchy inspection ----

private fun isClickableSelfOrAncestor(view: View?, root: View): Boolean {
    var v = view
    while (v != null) {
        // Enabled with a click flag or a click listener counts; otherwise the walk moves on to the
        // parent.
        if (v.isEnabled && (v.isClickable || v.hasOnClickListeners())) return true
        // Stops at root, so containers above the scanned hierarchy never make a view count as
        // clickable.
        if (v === root) return false
        v = v.parent as? View
    }
    return false
}

/**
 * The view's resource entry name, or null when it has no id, when the id's high byte (the package
 * byte) is zero, or when the name can't be resolved.
 */
private fun View.resourceEntryName(): String? {
    val idInt = id
    // Ids whose package byte is zero, such as those from View.generateViewId, name no resource, so
    // the lookup is skipped.
    if (idInt == View.NO_ID || (idInt ushr 24) == 0) return null
    return try {
        resources?.getResourceEntryName(idInt)
    } catch (t: Throwable) {
        null // not a valid resource id / resources unavailable
    }
}

/**
 * Walks [root]'s view hierarchy and folds it into a [CloseEntryScan]: the close entry picked by
 * [walkCloseEntries], whether a surface/texture view or a web view was seen, and the walk's
 * truncation, clipping and visibility results. [exemptSlice] and views excluded by
 * [isExcludedFromCloseScan] are skipped.
 */
fun scanCloseEntries(root: View, exemptSlice: View? = null): CloseEntryScan {
    var hasSurfaceView = false
    var hasWebView = false
    val loc = Rect()
    // If resources can't be read, density 1 makes an entry of 16 px count as fully visible.
    val density = try {
        root.resources.displayMetrics.density
    } catch (t: Throwable) {
        1f
    }
    // The full-visibility size is 16 dp: at density 2.75 it is (16 * 2.75).toInt() = 44 px.
    val walk = walkCloseEntries(
        root = root,
        maxNodes = 4000,
        fullPx = (16 * density).toInt(),
        forEachChild = { node, push ->
            if (node is ViewGroup) for (i in 0 until node.childCount) node.getChildAt(i)?.let(push)
        },
        inspect = { view ->
            if (exemptSlice != null && view === exemptSlice) {
                null
            } else if (isExcludedFromCloseScan(view, exemptSlice, view.tag)) {
                null
            } else if (view.visibility != View.VISIBLE) {
                null
            } else {
                // These flags are set only for views that pass the exemption, exclusion and
                // visibility checks.
                if (view is SurfaceView || view is TextureView) hasSurfaceView = true
                if (view is WebView) hasWebView = true

                // loc is shared by every visited view and is only read directly after this call.
                val visible = view.getGlobalVisibleRect(loc)
                val clickable = view.isEnabled && (view.isClickable || view.hasOnClickListeners())
                val text = (view as? TextView)?.text?.toString()
                val contentDesc = view.contentDescription?.toString()
                val xmlId = view.resourceEntryName()
                // Visible bounds with the scale of the view and all its ancestors taken out.
                val unscaledWidthPx = if (visible) {
                    // Collects scaleX of the view and of each ancestor up to the first parent that
                    // is not a View.
                    val scales = ArrayList<Float>(16)
                    var current: View? = view
                    while (current != null) {
                        scales.add(current.scaleX)
                        current = current.parent as? View
                    }
                    unscaledLengthPx(loc.width(), accumulatedScaleOf(scales))
                } else {
                    0
                }
                val unscaledHeightPx = if (visible) {
                    val scales = ArrayList<Float>(16)
                    var current: View? = view
                    while (current != null) {
                        scales.add(current.scaleY)
                        current = current.parent as? View
                    }
                    unscaledLengthPx(loc.height(), accumulatedScaleOf(scales))
                } else {
                    0
                }
                // The view's own alpha and every ancestor's alpha go into effectiveAlphaOf.
                val alphas = ArrayList<Float>(16)
                var current: View? = view
                while (current != null) {
                    alphas.add(current.alpha)
                    current = current.parent as? View
                }
                CloseAffordanceCandidate(
                    text = text,
                    contentDescription = contentDesc,
                    idName = xmlId,
                    isShown = view.isShown,
                    widthPx = view.width,
                    heightPx = view.height,
                    visibleInWindow = visible,
                    clickable = clickable || isClickableSelfOrAncestor(view, root),
                    visibleWidthPx = unscaledWidthPx,
                    visibleHeightPx = unscaledHeightPx,
                    ownTapTarget = clickable,
                    effectiveAlpha = effectiveAlphaOf(alphas),
                )
            }
        },
    )
    return CloseEntryScan(
        entry = walk.entry,
        hasSurfaceView = hasSurfaceView,
        truncated = walk.truncated,
        hasWebView = hasWebView,
        usableOnlyClipped = walk.usableOnlyClipped,
        visibility = walk.visibility,
    )
}

/** [decideCloseProbe] over one scan. */
fun CloseEntryScan.toProbeResult(): AdCloseProbeResult = decideCloseProbe(entry, hasSurfaceView, hasWebView)

private const val MOCK_FULLSCREEN_ACTIVITY = "com.yy.myuko.feature.advertising.types.mock.MockFullscreenAdActivity"

/** The debug mock fullscreen page counts as an ad page only while the mock switch [enabled] is on. */
internal fun isMockFullscreenAdPage(enabled: Boolean, className: String): Boolean =
    enabled && className == MOCK_FULLSCREEN_ACTIVITY

/** Page kind of a mock fullscreen page from its type label; null when there is no label. */
internal fun mockFullscreenAdPageKind(typeLabel: String?): AdEscapePageKind? {
    val label = typeLabel?.trim()?.lowercase()?.takeIf { it.isNotEmpty() } ?: return null
    return when {
        "splash" in label -> AdEscapePageKind.Splash
        "reward" in label -> AdEscapePageKind.Reward
        else -> AdEscapePageKind.Interstitial
    }
}

/** Dialog windows of ad SDKs on screen: the ones to escape and the class names of the others. */
internal class AdDialogScan(
    val escapable: List<Pair<Dialog, Window>>,
    val otherAdDialogClasses: List<String>,
)

/**
 * Reads the process's window roots (WindowManagerGlobal) and keeps the dialogs whose class
 * [isAdClass] accepts. Interstitial-shaped ad dialogs are escapable; the other ad dialogs are only
 * reported.
 */
internal fun scanAdDialogWindows(isAdClass: (String) -> Boolean): AdDialogScan {
    val globalClass = Class.forName("android.view.WindowManagerGlobal")
    val global = globalClass.getMethod("getInstance").invoke(null)
    val viewsField = globalClass.getDeclaredField("mViews").apply { isAccessible = true }
    val roots = (viewsField.get(global) as? List<*>).orEmpty().toList()
    val escapable = ArrayList<Pair<Dialog, Window>>()
    val others = ArrayList<String>()
    for (root in roots) {
        val view = root as? View ?: continue
        val window = runCatching {
            view.javaClass.getDeclaredField("mWindow").apply { isAccessible = true }.get(view) as? Window
        }.getOrNull() ?: continue
        val dialog = window.callback as? Dialog ?: continue
        val className = dialog.javaClass.name
        if (!isAdClass(className) || !dialog.isShowing) continue
        if (className.contains("interstitial", ignoreCase = true)) {
            escapable += dialog to window
        } else {
            others += className
        }
    }
    return AdDialogScan(escapable, others)
}

/** Wait after the page shows before the app's own close button may be added. */
private const val ESCAPE_OVERLAY_DELAY_MS = 5_000L

/** Interval of the close-entry probe while the page is in front. */
private const val ESCAPE_PROBE_INTERVAL_MS = 1_000L

/**
 * Adds the app's own close button at [APP_CLOSE_OVERLAY_CORNER] of [decor]; tagged with
 * [AppCloseOverlayMarker], so the close-entry scan skips it.
 */
private fun addAppCloseOverlay(decor: ViewGroup, onClose: () -> Unit): View {
    val density = decor.resources.displayMetrics.density
    val size = (36 * density).toInt()
    val margin = (16 * density).toInt()
    val button = TextView(decor.context).apply {
        text = "\u00d7"
        textSize = 22f
        gravity = Gravity.CENTER
        setTextColor(Color.WHITE)
        setBackgroundColor(0x99000000.toInt())
        contentDescription = "\u5173\u95ed"
        tag = AppCloseOverlayMarker
        setOnClickListener { onClose() }
    }
    val params = FrameLayout.LayoutParams(size, size, Gravity.TOP or Gravity.START).apply {
        topMargin = margin * 2
        leftMargin = margin
    }
    decor.addView(button, params)
    return button
}

/**
 * Escape for one fullscreen ad page: while the page is in front it probes the page for a close
 * entry. Kinds that get the overlay ([AdEscapePageKind.overlayWhenNoCloseEntry]) get the app's own
 * close button once the page has shown for [ESCAPE_OVERLAY_DELAY_MS] without a usable entry; a
 * reward page gets it only after its watch reports the video ended with the reward earned.
 */
class InterstitialEscapeController(
    private val activity: Activity,
    private val kind: AdEscapePageKind,
    private val watchProvider: () -> RewardWatchHandle?,
) {
    private val handler = Handler(Looper.getMainLooper())
    private val shownAt = TimeSource.Monotonic.markNow()
    private val activityName = activity.javaClass.simpleName
    private val isGdt = isGdtAdPage(activity.javaClass.name)
    private var overlay: View? = null
    private var lastEntry: CloseEntryState? = null
    private var probing = false
    private var closed = false
    private val probe = object : Runnable {
        override fun run() {
            probeOnce()
            if (probing && !closed) handler.postDelayed(this, ESCAPE_PROBE_INTERVAL_MS)
        }
    }

    fun install() {
        interstitialEscapeLogger.i { "escape installed kind=${kind.name.lowercase()} activity=$activityName" }
        startProbing()
    }

    fun onResumed() = startProbing()

    fun onStopped() {
        probing = false
        handler.removeCallbacks(probe)
    }

    fun onDestroyed() {
        onStopped()
        overlay = null
    }

    /** The stuck-ad watchdog is finishing this page: stop probing, add nothing more. */
    fun onWatchdogFinish() {
        closed = true
        onStopped()
        interstitialEscapeLogger.i { "escape watchdog finish kind=${kind.name.lowercase()} activity=$activityName" }
    }

    private fun startProbing() {
        if (probing || closed || activity.isFinishing) return
        probing = true
        handler.post(probe)
    }

    private fun probeOnce() {
        if (closed || activity.isFinishing || activity.isDestroyed) return
        val decor = activity.window?.decorView as? ViewGroup ?: return
        val scan = runCatching { scanCloseEntries(decor, overlay) }.getOrNull() ?: return
        val entry = overlayProbeEntry(kind, scan.entry, overlay != null)
        val elapsedMs = shownAt.elapsedNow().inWholeMilliseconds
        if (lastEntry == null) {
            interstitialEscapeLogger.i {
                closeProbeLogLine(kind, activityName, entry, scan.hasSurfaceView, scan.hasWebView, isGdt, false,
                    scan.usableOnlyClipped, scan.visibility, false)
            }
        } else if (entry != lastEntry) {
            interstitialEscapeLogger.i {
                closeProbeChangeLogLine(kind, activityName, entry, scan.usableOnlyClipped, scan.usableOnlyClipped,
                    scan.visibility, elapsedMs, false)
            }
        }
        lastEntry = entry
        if (overlay != null || entry == CloseEntryState.Usable || elapsedMs < ESCAPE_OVERLAY_DELAY_MS) return
        val wanted = if (kind.overlayWhenNoCloseEntry) {
            overlayAllowedOnPage(kind, isGdt, false)
        } else {
            watchProvider()?.let { it.videoEnded && it.rewardEarned } == true
        }
        if (!wanted) return
        overlay = addAppCloseOverlay(decor) {
            if (closed) return@addAppCloseOverlay
            closed = true
            interstitialEscapeLogger.i {
                "escape close kind=${kind.name.lowercase()} activity=$activityName " +
                    "reason=${InterstitialCloseReason.AppCloseButton.splashLogName} shownMs=${shownAt.elapsedNow().inWholeMilliseconds}"
            }
            activity.finish()
        }
        interstitialEscapeLogger.i { "escape overlay added kind=${kind.name.lowercase()} activity=$activityName shownMs=$elapsedMs" }
    }
}

/**
 * Escape for an ad shown as a dialog window over [hostLabel]'s page: the same probe as
 * [InterstitialEscapeController]; the app's close button dismisses the dialog. [onDone] runs once
 * the dialog's window goes away.
 */
class AdDialogEscapeController(
    private val dialog: Dialog,
    private val window: Window,
    private val hostLabel: String,
    private val onDone: (AdDialogEscapeController) -> Unit,
) {
    private val handler = Handler(Looper.getMainLooper())
    private val shownAt = TimeSource.Monotonic.markNow()
    private val dialogName = dialog.javaClass.simpleName
    private var overlay: View? = null
    private var done = false
    private val probe = object : Runnable {
        override fun run() {
            if (done) return
            if (!dialog.isShowing) {
                finish()
                return
            }
            probeOnce()
            if (!done) handler.postDelayed(this, ESCAPE_PROBE_INTERVAL_MS)
        }
    }

    fun install() {
        interstitialEscapeLogger.i { "dialog escape installed dialog=$dialogName host=$hostLabel" }
        window.decorView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {}
            override fun onViewDetachedFromWindow(v: View) = finish()
        })
        handler.post(probe)
    }

    private fun finish() {
        if (done) return
        done = true
        handler.removeCallbacks(probe)
        onDone(this)
    }

    private fun probeOnce() {
        val decor = window.decorView as? ViewGroup ?: return
        val scan = runCatching { scanCloseEntries(decor, overlay) }.getOrNull() ?: return
        val entry = overlayProbeEntry(AdEscapePageKind.Interstitial, scan.entry, overlay != null)
        if (overlay != null || entry == CloseEntryState.Usable) return
        if (shownAt.elapsedNow().inWholeMilliseconds < ESCAPE_OVERLAY_DELAY_MS) return
        overlay = addAppCloseOverlay(decor) {
            interstitialEscapeLogger.i { "dialog escape close dialog=$dialogName host=$hostLabel" }
            runCatching { dialog.dismiss() }
            finish()
        }
        interstitialEscapeLogger.i { "dialog escape overlay added dialog=$dialogName host=$hostLabel" }
    }
}
