package com.yy.myuko.app

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import com.yy.myuko.R

/**
 * Remembers whether the last run showed the dark theme, so the launch cover of the next cold start
 * matches it before any theme is known.
 */
object SplashThemeMemory {
    private const val PREFS = "splash_theme"
    private const val KEY_DARK = "dark"

    @Volatile
    private var dark: Boolean = false

    @DrawableRes
    fun coverImage(): Int = R.drawable.launch_window_image

    /** The color around the cover image; the top of the home feed is dark like the dark theme. */
    @ColorRes
    fun coverEdgeColorFor(onHomeSummit: Boolean): Int =
        if (dark || onHomeSummit) R.color.launch_window_color_dark else R.color.launch_window_color

    fun isDark(context: Context): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_DARK, false).also { dark = it }

    /** Reads the remembered theme, then stores the one this activity shows. */
    fun install(activity: Activity) {
        runCatching {
            isDark(activity)
            val nowDark = (activity.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
                Configuration.UI_MODE_NIGHT_YES
            activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_DARK, nowDark).apply()
        }
    }
}
