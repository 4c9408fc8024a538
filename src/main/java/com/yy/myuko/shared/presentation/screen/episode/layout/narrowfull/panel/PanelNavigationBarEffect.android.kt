/*
 * While composed, gives the host activity's window a sheet-matching navigation bar color and icon
 * appearance, and on Android Q and later turns off system contrast enforcement. The previous
 * values are saved first and written back on dispose. A change of context or color disposes the
 * old effect, which restores them, before applying again.
 */
package com.yy.myuko.shared.presentation.screen.episode.layout.narrowfull.panel

import android.os.Build
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.graphics.Color
import androidx.core.view.WindowCompat

import com.yy.myuko.core.platform.findActivity
import com.yy.myuko.core.system.LocalContext
import com.yy.myuko.core.ui.foundation.widgets.sheetNavigationBarColorArgb
import com.yy.myuko.core.ui.foundation.widgets.sheetNavigationBarIconsDark

/**
 * Android：按 [color] 设置导航栏颜色与图标亮度（isAppearanceLightNavigationBars），退出后恢复原色/图标。
 * SDK<29 跳过 Q+ 才有的对比度强制设置。
 */
@Composable
internal fun PanelNavigationBarEffect(color: Color) {
    val context = LocalContext.current
    DisposableEffect(context, color) {
        val window = context.findActivity()?.window
        // Without an activity window nothing is changed, so disposal has nothing to restore.
        if (window == null) return@DisposableEffect onDispose {}
        val controller = WindowCompat.getInsetsController(window, window.decorView)
        val oldColor = window.navigationBarColor
        val oldLight = controller.isAppearanceLightNavigationBars
        val oldContrast =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) window.isNavigationBarContrastEnforced else false
        window.navigationBarColor = sheetNavigationBarColorArgb(color)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) window.isNavigationBarContrastEnforced = false
        controller.isAppearanceLightNavigationBars = sheetNavigationBarIconsDark(color)
        onDispose {
            window.navigationBarColor = oldColor
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) window.isNavigationBarContrastEnforced = oldContrast
            controller.isAppearanceLightNavigationBars = oldLight
        }
    }
}
