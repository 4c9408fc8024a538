package com.yy.myuko.core.ui.foundation.animate

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

/**
 * There is no usable default. Reading this without an ancestor provider throws
 * IllegalStateException, so every consumer needs one above it.
 */
val LocalAnimatedVisibilityScope: ProvidableCompositionLocal<AnimatedVisibilityScope> =
    staticCompositionLocalOf { throw IllegalStateException("AnimatedVisibilityScope is not provided") }

/** Same local as [LocalAnimatedVisibilityScope]. */
@get:JvmName("localAnimatedVisibilityScope")
val localAnimatedVisibilityScope get() = LocalAnimatedVisibilityScope
