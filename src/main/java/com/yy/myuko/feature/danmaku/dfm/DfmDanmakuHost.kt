/*
 * Top-level helpers around a DFM danmaku texture view: building, ordering and widening tap hit
 * targets from drawn danmaku, scanning danmaku collections, chaining frame hooks and static-frame
 * vetoes, routing thread failures, and waiting for a window draw. Collection queries all walk
 * `IDanmakus.forEachSync` with a consumer that always continues, so each element is visited and
 * results keep iteration order. The only shared state is the lazily built, process-wide canvas
 * stall memo, which loads and saves through shared preferences.
 */
package com.yy.myuko.feature.danmaku.dfm

import android.content.Context
import android.os.Build
import android.view.View
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Path
import co.touchlab.kermit.Logger
import com.yy.myuko.core.platform.logger
import com.yy.myuko.feature.danmaku.ui.DanmakuHitTarget
import com.yy.myuko.feature.danmaku.ui.addDanmakuHitRect
import java.util.concurrent.CancellationException
import kotlin.math.abs
import kotlin.math.min
import master.flame.danmaku.danmaku.model.AlphaValue
import master.flame.danmaku.danmaku.model.BaseDanmaku
import master.flame.danmaku.danmaku.model.IDanmakus
import master.flame.danmaku.danmaku.model.android.DanmakuContext
import master.flame.danmaku.ui.widget.DanmakuTextureView

/**
 * Volatile so the double-checked read in dfmCanvasStallMemo sees a fully built memo without taking
 * the lock.
 */
@Volatile
private var canvasStallMemo: DfmCanvasStallMemo? = null

private val cacheStatsLog: Logger = logger("DfmCacheStats")

private val frameStatsLog: Logger = logger("ConfigDebugSwitch")

/**
 * Yields "versionName/versionCode", or "unknown" if the package lookup throws.
 */
private fun appVersionOf(context: Context): String =
    runCatching {
        val pi = context.packageManager.getPackageInfo(context.packageName, 0)
        // longVersionCode exists from API 28; older releases only have the int versionCode.
        val code = if (Build.VERSION.SDK_INT >= 28) pi.longVersionCode
        else @Suppress("DEPRECATION") pi.versionCode.toLong()
        "${pi.versionName}/$code"
    }.getOrDefault("unknown")

/** Runs [onDrawn] once, on the view's thread, after the next draw pass of the window. */
fun awaitNextWindowDraw(view: View, onDrawn: () -> Unit) {
    // The observer is captured now and may die if the view is re-attached, so removal falls back
    // to the view's current observer.
    val observer = view.viewTreeObserver
    val listener = object : ViewTreeObserver.OnDrawListener {
        private var fired = false

        override fun onDraw() {
            // onDraw can fire again before the posted removal runs; the flag keeps onDrawn to a
            // single call.
            if (fired) return
            fired = true
            // A draw listener cannot be removed from inside onDraw, so the removal is posted.
            view.post {
                (if (!observer.isAlive) view.viewTreeObserver else observer).removeOnDrawListener(this)
                onDrawn()
            }
        }
    }
    observer.addOnDrawListener(listener)
    // Forces a draw pass so the listener fires even when nothing else would redraw.
    view.invalidate()
}

/**
 * Slots 0 to 3 are copied through as totals. Slot 4 holds the last event time: with t[4]=1500 and
 * clearedAtMs=1000 the gap is 500, while an event before the clear (t[4]=800) clamps to 0.
 */
internal fun DanmakuTextureView.backpressureStats(clearedAtMs: Long): DanmakuBackpressureStats {
    val t = backpressureTotals
    // Long.MIN_VALUE in slot 4 means no backpressure event has been recorded yet.
    val sinceLast =
        if (t[4] != Long.MIN_VALUE) (t[4] - clearedAtMs).coerceAtLeast(0L) else null
    return DanmakuBackpressureStats(
        1,
        if (t[4] != Long.MIN_VALUE) 1 else 0,
        sinceLast,
        t[0],
        t[1],
        t[2],
        t[3],
    )
}

/**
 * Null hooks drop out; with both present, first runs before second, and if first throws, second is
 * skipped.
 */
fun combineFrameHooks(first: DfmFrameHook?, second: DfmFrameHook?): DfmFrameHook? {
    if (first == null) return second
    if (second == null) return first
    return DfmFrameHook { frameTime, drawTime ->
        first.onFrameDrawn(frameTime, drawTime)
        second.onFrameDrawn(frameTime, drawTime)
    }
}

/** Process-wide memo of hardware canvas stalls, persisted in shared preferences. */
internal fun dfmCanvasStallMemo(context: Context): DfmCanvasStallMemo =
    canvasStallMemo ?: synchronized(DfmCanvasStallMemo::class.java) {
        canvasStallMemo ?: run {
            // Holds the application context so the singleton does not retain an activity.
            val appContext = context.applicationContext
            // Preferences are opened only when the memo first loads or saves.
            val prefs by lazy { appContext.getSharedPreferences("dm_dfm_canvas", Context.MODE_PRIVATE) }
            DfmCanvasStallMemo(
                {
                    DfmCanvasStallMemo.Saved(
                        prefs.getInt("hw_stall_count_v1", 0),
                        prefs.getString("hw_stall_app_ver_v1", null),
                        prefs.getLong("hw_stall_last_ms_v1", -1L).takeIf { it >= 0L },
                    )
                },
                { saved: DfmCanvasStallMemo.Saved ->
                    val editor = prefs.edit()
                        .putInt("hw_stall_count_v1", saved.count)
                        .putString("hw_stall_app_ver_v1", saved.appVersion)
                    val lastStallAtMillis = saved.lastStallAtMillis
                    // A null time removes the key so the next load maps it back to null.
                    if (lastStallAtMillis != null) {
                        editor.putLong("hw_stall_last_ms_v1", lastStallAtMillis)
                    } else {
                        editor.remove("hw_stall_last_ms_v1")
                    }
                    // apply writes asynchronously; a save right before process death may be lost.
                    editor.apply()
                },
                appVersionOf(appContext),
                System::currentTimeMillis,
            ).also { canvasStallMemo = it }
        }
    }

/**
 * Untagged danmaku never match; every tagged item whose id is in ids is returned in iteration
 * order.
 */
fun dfmFindByIds(danmakus: IDanmakus?, ids: Set<String>): List<BaseDanmaku> {
    val found = ArrayList<BaseDanmaku>(ids.size)
    danmakus?.forEachSync(object : IDanmakus.DefaultConsumer<BaseDanmaku>() {
        override fun accept(t: BaseDanmaku): Int {
            val id = (t.tag as? DfmDanmakuTag)?.id
            if (id != null && id in ids) {
                found.add(t)
            }
            return IDanmakus.Consumer.ACTION_CONTINUE
        }
    })
    return found
}

/**
 * Prefers the main-thread canvas view when the texture view has one.
 */
fun dfmFrameRateVoteView(view: MyukoDanmakuTextureView): View =
    view.mainThreadCanvasView ?: view

/**
 * Builds the hit region of [candidates], widened by a quarter of the corner radius on each side
 * and stretched along each target's horizontal velocity scaled by [sweep].
 */
fun dfmHitRegionPath(
    candidates: List<DanmakuHitTarget>,
    cornerRadius: CornerRadius,
    vxOf: (String) -> Float,
    sweep: Float,
): Path {
    val path = Path()
    val pad = cornerRadius.x * 0.25f
    for (target in candidates) {
        // Negative travel extends the box left, positive extends it right. With left 100, width
        // 50, corner x 8 (pad 2), vx -10 and sweep 3, travel is -30, giving left 68 and width 84,
        // so the box spans 68 to 152.
        val travel = vxOf(target.id) * sweep
        val left = target.left - pad + min(0f, travel)
        val width = target.width + 2 * pad + abs(travel)
        path.addDanmakuHitRect(left, target.top, width, target.height, cornerRadius)
    }
    return path
}

fun dfmHitTargetOf(t: BaseDanmaku): DanmakuHitTarget? {
    val tag = t.tag as? DfmDanmakuTag ?: return null
    // Fully transparent danmaku cannot be hit.
    if (t.alpha == AlphaValue.TRANSPARENT) return null
    // Strip the effect padding so only the glyph box is hittable.
    val width = t.paintWidth - tag.effectPadPx * 2
    val height = t.cacheHeight() - 2 * tag.effectPadYPx
    if (width <= 0f || height <= 0f) return null
    // With paintWidth 60 and effectPadPx 5, width is 50 and left shifts 5 inward; too much padding
    // yields a non-positive size and no target.
    return DanmakuHitTarget(tag.presentation.danmaku, t.left + tag.effectPadPx, t.top + tag.effectPadYPx, width, height)
}

fun dfmStaticFrameVeto(
    effectsOnLastFrame: () -> Int,
    fadeAnimating: () -> Boolean,
): DanmakuContext.StaticFrameVeto =
    DanmakuContext.StaticFrameVeto { effectsOnLastFrame() > 0 || fadeAnimating() }

/**
 * Accepts the texture view itself or a FrameLayout whose first child is one.
 */
fun dfmTextureViewOf(view: View): MyukoDanmakuTextureView? =
    view as? MyukoDanmakuTextureView
        ?: (view as? FrameLayout)?.getChildAt(0) as? MyukoDanmakuTextureView

/**
 * Reports a dying DFM thread to the failure sink; falls back to [handler], the thread group or the
 * default handler when there is no sink or the sink itself throws.
 */
fun dfmThreadFailureHandler(
    site: String,
    handler: Thread.UncaughtExceptionHandler?,
    onDied: () -> Unit = {},
    sink: () -> DfmFailureSink?,
): Thread.UncaughtExceptionHandler = Thread.UncaughtExceptionHandler { thread, e ->
    onDied()
    // ThreadGroup implements UncaughtExceptionHandler, so the group is tried before the process
    // default.
    val fallback: Thread.UncaughtExceptionHandler? =
        handler ?: thread.threadGroup ?: Thread.getDefaultUncaughtExceptionHandler()
    val failureSink = sink()
    if (failureSink != null) {
        try {
            failureSink.onDfmFailure(site, e)
        } catch (sinkError: Throwable) {
            // The fallback receives the sink's own error, not the original one.
            fallback?.uncaughtException(thread, sinkError)
        }
        // Once the sink handles the failure, the fallback is never called.
        return@UncaughtExceptionHandler
    }
    fallback?.uncaughtException(thread, e)
}

/** Shown fixed (and optionally scrolling) danmaku whose top lies above [marginTop], except [keepIds]. */
fun dfmTopFixedUnder(
    danmakus: IDanmakus?,
    marginTop: Int,
    keepIds: Set<String>,
    includeScroll: Boolean,
): List<BaseDanmaku> {
    // A null or empty collection, or a non-positive marginTop, returns empty without iterating.
    if (danmakus == null || danmakus.isEmpty() || marginTop <= 0) return emptyList()
    val out = ArrayList<BaseDanmaku>()
    danmakus.forEachSync(object : IDanmakus.DefaultConsumer<BaseDanmaku>() {
        override fun accept(t: BaseDanmaku): Int {
            val id = (t.tag as? DfmDanmakuTag)?.id
            // Fixed top and bottom types always qualify; scrolling types only when includeScroll
            // is set.
            val eligible = t.type == BaseDanmaku.TYPE_FIX_TOP || t.type == BaseDanmaku.TYPE_FIX_BOTTOM ||
                (includeScroll && (t.type == BaseDanmaku.TYPE_SCROLL_RL || t.type == BaseDanmaku.TYPE_SCROLL_LR))
            if (id != null && id !in keepIds && eligible && t.isShown && t.top < marginTop) {
                out.add(t)
            }
            return IDanmakus.Consumer.ACTION_CONTINUE
        }
    })
    return out
}

/** Largest noted overhang (px) and slow factor among visible scroll danmaku. */
fun dfmVisibleScrollOverhang(danmakus: IDanmakus?): Pair<Float, Float> {
    var px = 0f
    // Starting at 0 px and factor 1 means the result never falls below these, and an empty or null
    // collection returns exactly (0, 1).
    var slow = 1f
    if (danmakus != null && !danmakus.isEmpty()) {
        danmakus.forEachSync(object : IDanmakus.DefaultConsumer<BaseDanmaku>() {
            override fun accept(t: BaseDanmaku): Int {
                // Only DfmScrollDanmaku carry noted values; other types are ignored.
                if (t is DfmScrollDanmaku) {
                    if (t.notedOverhangPx > px) px = t.notedOverhangPx
                    if (t.notedSlowFactor > slow) slow = t.notedSlowFactor
                }
                return IDanmakus.Consumer.ACTION_CONTINUE
            }
        })
        return px to slow
    }
    return px to slow
}

/** Failures the host may swallow; cancellation and interruption must propagate. */
fun isContainableDfmFailure(error: Throwable): Boolean = when (error) {
    is CancellationException -> false
    is InterruptedException -> false
    is Exception -> true
    is LinkageError -> true
    is OutOfMemoryError -> true
    else -> false
}

/** Puts [primaryId], then [secondaryId], then the rest topmost-first (reverse draw order). */
fun orderDfmHitCandidates(
    drawn: List<DanmakuHitTarget>,
    primaryId: String?,
    secondaryId: String?,
): List<DanmakuHitTarget> {
    if (drawn.isEmpty()) return emptyList()
    val ordered = ArrayList<DanmakuHitTarget>(drawn.size)
    if (primaryId != null) {
        // Every match of primaryId is added in draw order, not reversed.
        drawn.filterTo(ordered) { it.id == primaryId }
    }
    // Skipped when equal to primaryId so those targets are not added twice.
    if (secondaryId != null && secondaryId != primaryId) {
        drawn.filterTo(ordered) { it.id == secondaryId }
    }
    // The rest go in reverse: with drawn [a, b, c, d], primary c and secondary a, the result is
    // [c, a, d, b].
    for (i in drawn.lastIndex downTo 0) {
        val target = drawn[i]
        if (target.id != primaryId && target.id != secondaryId) {
            ordered.add(target)
        }
    }
    return ordered
}
