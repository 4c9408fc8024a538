/*
 * Feeds an AdRenderObservation with frame-draw timestamps and visible-ratio samples taken from the
 * decor view of the most recently resumed Activity. Lifecycle callbacks track the resumed Activity
 * and re-hook on resume. attach and detach post to the main thread, so listener state is changed
 * on the main looper like the callbacks. hook installs one OnDrawListener per decor view, removing
 * the previous one through unhook, and samples visibility at once and then at most every 250 ms of
 * draws. Pausing the hooked Activity emits a zero ratio.
 */
package com.yy.myuko.application.risk

import android.app.Activity
import android.app.Application
import android.graphics.Rect
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewTreeObserver
import com.yy.myuko.shared.domain.ad.renderproof.AdRenderObservation
import com.yy.myuko.shared.domain.ad.renderproof.AdRenderSignalSource
import java.lang.ref.WeakReference

/**
 * Android 渲染证明信号源：把 [AdRenderSignalSource] 绑到宿主的 Activity 生命周期 + ViewTreeObserver。
 *
 *  - 记录最近一个 resumed 的 Activity（onActivityResumed 写入）；onActivityPaused 时若暂停的是
 *    已挂接的 decorView 所在 Activity，即发一个可见比率为 0 的采样。
 *  - 可见度/帧：对当前 decorView 注册 OnDrawListener，每帧上报绘制时间；可见比率按 250ms 节流采样
 *    （含 hasWindowFocus，无焦点即判 0）。
 *  - 新 decorView 自动接管并撤旧。
 * attach/detach/hook 中的异常全部吞掉。
 */
class AndroidAdRenderSignalSource(application: Application) : AdRenderSignalSource {

    private val main = Handler(Looper.getMainLooper())
    private var observation: AdRenderObservation? = null
    private var resumed: WeakReference<Activity>? = null
    private var attachedDecor: WeakReference<android.view.View>? = null
    private var drawListener: ViewTreeObserver.OnDrawListener? = null
    /**
     * Long.MIN_VALUE marks that no sample has been taken yet, so the first draw after a hook
     * always samples and never computes now minus MIN_VALUE, which would overflow.
     */
    private var lastVisibilitySampleAt = Long.MIN_VALUE
    /**
     * One buffer reused by every visibleRatio call, which all run on the main looper.
     */
    private val rect = Rect()

    init {
        application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityPaused(activity: Activity) {
                val observation = observation ?: return
                // Identity check: only pausing the Activity whose decor view is currently hooked
                // sends the zero sample, and pausing any other Activity is ignored.
                if (attachedDecor?.get() === activity.window?.decorView) {
                    // Activity 暂停：立即发归零可见度采样
                    observation.onVisibleRatio(0f, now())
                }
            }

            override fun onActivityResumed(activity: Activity) {
                resumed = WeakReference(activity)
                // resumed is recorded even with no observation, so a later attach can hook the
                // latest Activity immediately.
                if (observation != null) runCatching { hook(activity) }
            }

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
            override fun onActivityStarted(activity: Activity) = Unit
            override fun onActivityStopped(activity: Activity) = Unit
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
            override fun onActivityDestroyed(activity: Activity) = Unit
        })
    }

    override fun nowMs(): Long = SystemClock.uptimeMillis()

    override fun attach(observation: AdRenderObservation) {
        // Each step runs in order on the main thread. If one throws, runCatching swallows it and
        // the steps already done stay in effect.
        main.post {
            runCatching {
                unhook()
                this.observation = observation
                resumed?.get()?.let { hook(it) }
            }
        }
    }

    override fun detach() {
        main.post {
            runCatching {
                unhook()
                this.observation = null
            }
        }
    }

    private fun now(): Long = nowMs()

    private fun hook(activity: Activity) {
        // The listener captures this observation instance, so after a re-attach unhook must remove
        // the old listener or it keeps reporting to the stale observation.
        val observation = observation ?: return
        val decor = activity.window?.decorView ?: return
        // The same decor is already hooked, so the existing listener and its sampling clock are
        // kept rather than reset.
        if (attachedDecor?.get() === decor) return
        unhook()
        val listener = ViewTreeObserver.OnDrawListener {
            val now = now()
            observation.onFrameDrawn(now)
            val last = lastVisibilitySampleAt
            // Frames are reported on every draw, but ratios are throttled: draws at 0, 100 and 260
            // ms sample only at 0 and 260.
            if (last == Long.MIN_VALUE || now - last >= VISIBILITY_SAMPLE_INTERVAL_MS) {
                lastVisibilitySampleAt = now
                observation.onVisibleRatio(visibleRatio(decor), now)
            }
        }
        decor.viewTreeObserver.addOnDrawListener(listener)
        attachedDecor = WeakReference(decor)
        drawListener = listener
        lastVisibilitySampleAt = Long.MIN_VALUE   // 新 decorView 重新采样
        observation.onVisibleRatio(visibleRatio(decor), now())  // 挂上即采样一次，尽早定状态
    }

    private fun unhook() {
        val decor = attachedDecor?.get()
        val listener = drawListener
        if (decor != null && listener != null) {
            val vto = decor.viewTreeObserver
            // A dead ViewTreeObserver cannot be changed, so removal is skipped, but the fields
            // below are cleared either way so the next hook starts fresh.
            if (vto.isAlive) vto.removeOnDrawListener(listener)
        }
        attachedDecor = null
        drawListener = null
    }

    /** 根 decor 对屏幕的可见像素占比（封顶 1.0；不可见/无窗口焦点返回 0）。父视图裁切经 globalVisibleRect 自然体现。 */
    private fun visibleRatio(view: android.view.View): Float {
        // Losing window focus reports 0 even while the view is still being drawn.
        if (!view.isShown || !view.hasWindowFocus()) return 0f
        val metrics = view.resources.displayMetrics
        val screenArea = metrics.widthPixels.toFloat() * metrics.heightPixels
        if (screenArea <= 0f) return 0f
        if (!view.getGlobalVisibleRect(rect)) return 0f
        // Example: on a 1080x2400 screen, a visible rect of 1080x1200 gives 0.5. The result is
        // clamped because the rect can exceed the display metrics.
        return (rect.width().toFloat() * rect.height() / screenArea).coerceIn(0f, 1f)
    }

    private companion object {
        const val VISIBILITY_SAMPLE_INTERVAL_MS = 250L
    }
}
