/*
 * While dark is true, switches the navigation bar buttons to their dark appearance and puts back
 * the previous light-appearance flag when disposed. The effect is keyed on context and dark, so a
 * change to either first disposes the old effect, restoring the flag, before the new one reads it.
 */
package com.yy.myuko.shared.presentation.screen.episode

import android.view.Window
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.core.view.WindowCompat
import com.yy.myuko.core.platform.findActivity
import com.yy.myuko.core.system.LocalContext

/**
 * [dark] 为 true 时把底部导航栏按钮设为暗色，退出组合或 [dark] 变化时恢复原值。
 */
@Composable
internal fun DarkNavigationBarAppearanceEffect(dark: Boolean) {
    val context = LocalContext.current
    DisposableEffect(context, dark) {
        // With no activity behind the context there is no window, and nothing is changed.
        val window: Window? = context.findActivity()?.window
        if (dark && window != null) {
            val controller = WindowCompat.getInsetsController(window, window.decorView)
            // The flag is captured before it is overwritten so that onDispose restores whatever it
            // was, light or dark.
            val original = controller.isAppearanceLightNavigationBars
            controller.isAppearanceLightNavigationBars = false
            onDispose { controller.isAppearanceLightNavigationBars = original }
        } else {
            // 非暗态或窗口不可达：无需恢复。
            onDispose { }
        }
    }
}
