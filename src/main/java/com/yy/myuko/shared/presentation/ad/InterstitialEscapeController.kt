package com.yy.myuko.shared.presentation.ad

import android.graphics.Rect
import android.view.SurfaceView
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import co.touchlab.kermit.Logger
import com.yy.myuko.core.platform.logger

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
    // If resources can't be read, density 1 gives a depth limit of 16.
    val density = try {
        root.resources.displayMetrics.density
    } catch (t: Throwable) {
        1f
    }
    // The depth limit grows with density. At density 2.75 it is (16 * 2.75).toInt() = 44 levels.
    val walk = walkCloseEntries(
        root = root,
        maxNodes = 4000,
        maxDepth = (16 * density).toInt(),
        childrenOf = { node, push ->
            if (node is ViewGroup) for (i in 0 until node.childCount) node.getChildAt(i)?.let(push)
        },
        candidateOf = { view ->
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
                    contentDesc = contentDesc,
                    xmlId = xmlId,
                    shown = view.isShown,
                    nativeW = view.width,
                    nativeH = view.height,
                    globalRect = visible,
                    clickable = clickable || isClickableSelfOrAncestor(view, root),
                    unscaledWidthPx = unscaledWidthPx,
                    unscaledHeightPx = unscaledHeightPx,
                    clickableByView = clickable,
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
