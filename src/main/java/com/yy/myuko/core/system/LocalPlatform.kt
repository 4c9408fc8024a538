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

/** The Android [android.content.Context] of the composition. */
val LocalContext: ProvidableCompositionLocal<android.content.Context>
    get() = androidx.compose.ui.platform.LocalContext

/** Same local as [LocalContext]. */
@get:JvmName("localContext")
val localContext get() = LocalContext

/** Same local as [LocalPlatform]. */
@get:JvmName("localPlatform")
val localPlatform get() = LocalPlatform
