/*
 * Sets the status bar icon appearance on the window of the Activity in LocalContext, and reapplies
 * it when context or dark changes; dispose restores nothing.
 */
package com.yy.myuko.core.ui.foundation.effect

import android.app.Activity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.core.view.WindowCompat
import com.yy.myuko.core.system.LocalContext

@Composable
fun StatusBarAppearanceEffect(dark: Boolean) {
    val context = LocalContext.current
    DisposableEffect(context, dark) {
        val activity = context as? Activity
        val window = activity?.window
        if (window == null) return@DisposableEffect onDispose { }

        val controller = WindowCompat.getInsetsController(window, window.decorView)

        // The flag is inverted because a light status bar appearance means dark icons, so dark =
        // true gives light icons.
        controller.isAppearanceLightStatusBars = !dark

        onDispose { }
    }
}
