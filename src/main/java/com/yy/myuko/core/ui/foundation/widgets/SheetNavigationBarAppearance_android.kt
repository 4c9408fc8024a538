package com.yy.myuko.core.ui.foundation.widgets

import android.os.Build
import android.util.Log
import android.view.View
import android.view.Window
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.window.DialogWindowProvider
import androidx.core.view.WindowCompat

/**
 * Colours the navigation bar of the nearest dialog window that encloses the view, and sets icon
 * contrast to match. Outside any dialog it only logs and changes nothing.
 */
private fun applySheetNavigationBarAppearance(view: View, color: Color, forceDark: Boolean) {
    var window: Window? = null
    // Walk up the view parents until a dialog window is found. The walk stops at the first
    // ancestor that provides a window. Only View parents are followed, so it ends at the view root.
    var current: View? = view
    while (current != null && window == null) {
        window = (current as? DialogWindowProvider)?.window
        current = current.parent as? View
    }
    if (window == null) {
        Log.d("SheetNavBar", "no DialogWindowProvider in view parents, skip nav bar appearance")
        return
    }
    window.navigationBarColor = sheetNavigationBarColorArgb(color)
    // setNavigationBarContrastEnforced exists only from API 29. Disabling it keeps the system
    // from adding its own scrim over the chosen colour.
    if (Build.VERSION.SDK_INT >= 29) {
        window.isNavigationBarContrastEnforced = false
    }
    // A light navigation bar appearance means dark icons. Unless a dark appearance is forced,
    // this is derived from the same colour, so the icons follow the bar's brightness.
    WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightNavigationBars =
        !forceDark && sheetNavigationBarIconsDark(color)
}

@Composable
fun SheetNavigationBarAppearanceEffect(color: Color, forceDark: Boolean) {
    val view = LocalView.current
    // A new view, colour or flag rebuilds the lambda; otherwise the remembered one is reused.
    val effect = remember(view, color, forceDark) {
        { applySheetNavigationBarAppearance(view, color, forceDark) }
    }
    // SideEffect runs after every successful composition of this group, so the window is
    // reapplied each time, not only when the colour changes.
    SideEffect(effect)
}
