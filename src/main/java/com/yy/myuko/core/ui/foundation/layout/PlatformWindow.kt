package com.yy.myuko.core.ui.foundation.layout

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import com.yy.myuko.core.system.window.PlatformWindow

/** The host window; without a provider, a window with no activity behind it. */
val LocalPlatformWindow: ProvidableCompositionLocal<PlatformWindow> = staticCompositionLocalOf { PlatformWindow(null) }
