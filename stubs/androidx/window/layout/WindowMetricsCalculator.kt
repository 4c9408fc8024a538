// Stand-in for androidx.window.layout.WindowMetricsCalculator and WindowMetrics (androidx.window:window,
// Android only): the activity window's bounds from the platform WindowManager.
package androidx.window.layout

import android.app.Activity
import android.graphics.Rect

class WindowMetrics(val bounds: Rect)

interface WindowMetricsCalculator {
    fun computeCurrentWindowMetrics(activity: Activity) = WindowMetrics(activity.windowManager.currentWindowMetrics.bounds)

    fun computeMaximumWindowMetrics(activity: Activity) = WindowMetrics(activity.windowManager.maximumWindowMetrics.bounds)

    companion object {
        private val instance = object : WindowMetricsCalculator {}
        fun getOrCreate(): WindowMetricsCalculator = instance
    }
}
