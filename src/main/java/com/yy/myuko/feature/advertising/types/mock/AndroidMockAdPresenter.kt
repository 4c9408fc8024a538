package com.yy.myuko.feature.advertising.types.mock

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import com.yy.myuko.feature.advertising.AdFillMockHook
import com.yy.myuko.feature.advertising.AdFillMockType
import com.yy.myuko.feature.advertising.adFullscreenMockLine

/** Dismiss handle whose actions run inline on the main thread, or are posted to [main] from other threads. */
fun mainThreadDismissHandle(main: Handler): MockDismissHandle = MockDismissHandle { block ->
    if (Looper.myLooper() == Looper.getMainLooper()) block() else main.post { block() }
}

/**
 * Route one failed slot to the correct local mock impression. Types that [fullscreen] accepts get the
 * fullscreen Activity presenter; null and all other types use [AndroidMockAdPresenter].
 */
fun selectMockPresenter(
    type: AdFillMockType?,
    fullscreen: (AdFillMockType) -> Boolean = AdFillMockHook::fullscreen,
    activityProvider: () -> Activity?
): MockAdPresenter =
    if (type != null && fullscreen(type)) AndroidMockFullscreenAdPresenter(activityProvider)
    else AndroidMockAdPresenter(activityProvider)

/**
 * Presents a mock ad as an overlay on the current Activity's window: shown once it is attached,
 * reward after [MockAdSpec.rewardSeconds] (when above zero), closed and removed after
 * [MockAdSpec.countdownSeconds]. Dismissing the handle removes the overlay without callbacks.
 */
class AndroidMockAdPresenter(private val activityProvider: () -> Activity?) : MockAdPresenter {
    override fun present(spec: MockAdSpec, listener: MockAdListener): MockAdHandle {
        val main = Handler(Looper.getMainLooper())
        val handle = mainThreadDismissHandle(main)
        main.post {
            if (handle.dismissed) return@post
            val activity = activityProvider()
            val decor = activity?.takeIf { !it.isFinishing }?.window?.decorView as? ViewGroup
            if (decor == null) {
                fullscreenMockLogger.w {
                    adFullscreenMockLine(spec.placementId, spec.type.label, "show_failed", "reason=no_activity")
                }
                listener.onShowFailed("no_activity")
                return@post
            }
            val overlay = TextView(activity).apply {
                text = "调试 mock 广告\n${spec.type.label}\n${spec.placementId}"
                setTextColor(0xFFFFFFFF.toInt()); textSize = 18f; gravity = Gravity.CENTER
                setBackgroundColor(0xCC3949AB.toInt())
            }
            decor.addView(overlay, FrameLayout.LayoutParams(-1, -1))
            val reward = Runnable { if (!handle.dismissed) listener.onRewardEarned() }
            val close = Runnable {
                if (handle.dismissed) return@Runnable
                handle.unbind()
                decor.removeView(overlay)
                listener.onClosed()
            }
            handle.bind {
                main.removeCallbacks(reward)
                main.removeCallbacks(close)
                decor.removeView(overlay)
            }
            listener.onShown()
            if (spec.rewardSeconds > 0) main.postDelayed(reward, spec.rewardSeconds * 1000L)
            main.postDelayed(close, spec.countdownSeconds.coerceAtLeast(spec.rewardSeconds) * 1000L)
        }
        return handle
    }
}
