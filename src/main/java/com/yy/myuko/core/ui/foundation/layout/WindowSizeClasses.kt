package com.yy.myuko.core.ui.foundation.layout

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.material3.adaptive.Posture
import androidx.compose.material3.adaptive.WindowAdaptiveInfo
import androidx.compose.material3.adaptive.currentWindowAdaptiveInfo
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.unit.dp
import androidx.window.core.layout.WindowSizeClass

/**
 * App 级 [WindowSizeClass] **CompositionLocal** —— 由平台侧实测尺寸/密度派生（见 [ProvideAppWindowSize]）。
 *
 * 未提供（Preview、合成测试等拿不到 Activity 场景）→ null，消费方回退
 * `currentWindowAdaptiveInfo()`。
 */
public val LocalAppWindowSizeClass: ProvidableCompositionLocal<WindowSizeClass?> =
    compositionLocalOf { null }

/** 空 [Posture]（不含折叠姿态信息）。 */
private val NO_POSTURE = Posture()

/**
 * 替代 Material [androidx.compose.material3.adaptive.currentWindowAdaptiveInfo]：
 *  - 窗口尺寸档位取 [LocalAppWindowSizeClass]，posture 固定为空；
 *  - 未 provide 时回退 `currentWindowAdaptiveInfo()`。
 */
@Composable
public fun currentAppWindowAdaptiveInfo(): WindowAdaptiveInfo {
    val appSize = LocalAppWindowSizeClass.current
    // 未 provide（Preview/合成测试）→ 退回 Material 默认实现。
    return if (appSize == null) currentWindowAdaptiveInfo() else WindowAdaptiveInfo(
        windowSizeClass = appSize, windowPosture = NO_POSTURE
    )
}

/** 四边均为 0 的 [WindowInsets]。 */
private val zeroInsets: WindowInsets = WindowInsets(0.dp)

/**
 * Callers write WindowInsets.zero, and every read returns the same shared instance.
 */
public val WindowInsets.Companion.zero: WindowInsets get() = zeroInsets

/** Same insets as [zero]. */
@get:JvmName("getZeroInsets")
public val WindowInsets.Companion.Zero: WindowInsets get() = zeroInsets
