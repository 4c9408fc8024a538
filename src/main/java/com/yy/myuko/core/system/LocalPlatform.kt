package com.yy.myuko.core.system

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import com.yy.myuko.core.platform.Platform
import com.yy.myuko.core.platform.currentPlatform

/**
 * CompositionLocal to provide access to the current [Platform].
 *
 * Default implementation uses [currentPlatform].
 *
 * Static local: providing a new value recomposes the whole subtree under the provider. Without
 * a provider it falls back to currentPlatform().
 */
val LocalPlatform: ProvidableCompositionLocal<Platform> = staticCompositionLocalOf { currentPlatform() }
