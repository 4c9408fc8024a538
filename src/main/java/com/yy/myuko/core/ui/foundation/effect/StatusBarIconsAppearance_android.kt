/*
 * Lets several composables on one window share control of the status bar icon appearance through a
 * single StatusBarIconHolds per window. Each call site acquires a hold under its own identity when
 * it enters composition, passes its latest dark value after every recomposition, and releases the
 * hold when disposed. Each step hands the holds a callback that writes the flag to the window's
 * insets controller.
 */
package com.yy.myuko.core.ui.foundation.effect

import android.app.Activity
import android.view.Window
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.core.view.WindowCompat
import com.yy.myuko.core.system.LocalContext
import java.util.WeakHashMap

// Weak-keyed so that a window's holds do not keep the window alive.
private val holdsByWindow: WeakHashMap<Window, StatusBarIconHolds> = WeakHashMap()

@Composable
fun StatusBarIconsAppearance(dark: Boolean) {
    val context = LocalContext.current

    // This identity object stays the same for the life of this call site and keys its hold.
    val holdId = remember { Any() }
    val darkState = rememberUpdatedState(dark)

    // Keyed only on context, so a change to dark goes through update rather than a release and a
    // new acquire.
    DisposableEffect(context) {
        val activity = context as? Activity
        if (activity == null) return@DisposableEffect onDispose { }

        val window = activity.window
        if (window == null) return@DisposableEffect onDispose { }

        val controller = WindowCompat.getInsetsController(window, window.decorView)
        // Every call site on this window shares this entry.
        val holds = holdsByWindow.getOrPut(window) { StatusBarIconHolds() }

        holds.acquire(
            holder = holdId,
            initialDark = darkState.value,
            currentLight = controller.isAppearanceLightStatusBars,
        ) { lightIcons ->
            controller.isAppearanceLightStatusBars = lightIcons
        }

        onDispose {
            holds.release(holdId) { lightIcons ->
                controller.isAppearanceLightStatusBars = lightIcons
            }
        }
    }

    SideEffect {
        val activity = context as? Activity
        if (activity == null) return@SideEffect

        val window = activity.window
        if (window == null) return@SideEffect

        // Skips the update when this window has no holds entry.
        val holds = holdsByWindow[window]
            ?: return@SideEffect

        val controller = WindowCompat.getInsetsController(window, window.decorView)
        holds.update(holdId, dark) { lightIcons ->
            controller.isAppearanceLightStatusBars = lightIcons
        }
    }
}
