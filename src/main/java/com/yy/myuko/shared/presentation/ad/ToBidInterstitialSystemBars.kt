/*
 * Forces an Activity's system bars visible while a tobid interstitial plays, both at once and each
 * time its window regains focus. keepShown runs one show pass, then attaches a focus listener once
 * per Activity. It tracks Activities in a WeakHashMap, whose weak keys don't keep them alive. show
 * clears FLAG_FULLSCREEN and rewrites the legacy systemUiVisibility. Only when either changed does
 * it ask the insets controller to show system bars and log the old and new values.
 */
package com.yy.myuko.shared.presentation.ad

import android.app.Activity
import android.view.View
import android.view.Window
import android.view.WindowManager
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import java.util.WeakHashMap

/**
 * tobid 插屏播放期间保持系统栏可见。
 */
object ToBidInterstitialSystemBars {

    private val watched = WeakHashMap<Activity, Unit>()

    /**
     * 立即显示 [activity] 窗口的系统栏，并在窗口重新获得焦点时再次显示（每个 Activity 只注册一次监听）。
     */
    fun keepShown(activity: Activity) {
        val window = activity.window ?: return
        val decor = runCatching { window.decorView }.getOrNull() ?: return
        show(window, decor, activity.javaClass.simpleName)
        // This check comes after the first show, so repeat calls still re-show the bars but never
        // add a second listener.
        if (activity in watched) return
        watched[activity] = Unit
        runCatching {
            decor.viewTreeObserver.addOnWindowFocusChangeListener { hasFocus ->
                if (hasFocus && !activity.isFinishing) {
                    show(window, decor, activity.javaClass.simpleName)
                }
            }
        }
    }

    private fun show(window: Window, decor: View, activityName: String) {
        runCatching {
            val flags = window.attributes.flags
            val fullscreenFlag = flags and WindowManager.LayoutParams.FLAG_FULLSCREEN
            val wasFullscreen = fullscreenFlag != 0
            if (wasFullscreen) {
                window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            }
            val oldSysUiVisibility = decor.systemUiVisibility
            val newSysUiVisibility = systemUiVisibilityWithBarsShown(oldSysUiVisibility)
            if (newSysUiVisibility != oldSysUiVisibility) {
                decor.systemUiVisibility = newSysUiVisibility
            }
            // Any change in the legacy value counts as the bars having been hidden before.
            val hadLegacyHiddenBars = newSysUiVisibility != oldSysUiVisibility
            // When neither the flag nor the legacy bits changed, this pass makes no insets call
            // and writes no log.
            if (wasFullscreen || hadLegacyHiddenBars) {
                WindowCompat.getInsetsController(window, decor)
                    .show(WindowInsetsCompat.Type.systemBars())
                interstitialEscapeLogger.i {
                    val oldSysUi = oldSysUiVisibility.toString(16)
                    val newSysUi = newSysUiVisibility.toString(16)
                    "tobid interstitial system bars shown, " +
                        "activity=$activityName, fullscreenFlag=$wasFullscreen, sysUi=0x${oldSysUi}->0x$newSysUi"
                }
            }
        }.onFailure { e ->
            interstitialEscapeLogger.w { "tobid interstitial system bars show failed, activity=$activityName, error=$e" }
        }
    }
}
