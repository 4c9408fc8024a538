package com.yy.myuko.business.skins.ui

import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.staticCompositionLocalOf

import coil3.ImageLoader

import com.yy.myuko.business.skins.api.SkinsManager
import com.yy.myuko.business.skins.data.models.SkinsConfig

/**
 * CompositionLocal holding the [SkinsManager] instance.
 */
val LocalSkinsManager = staticCompositionLocalOf<SkinsManager> {
    // Reading this without a provider throws instead of falling back to a default.
    error("No SkinsManager provided")
}

/**
 * CompositionLocal holding the Coil [ImageLoader] used by the current
 * skins rendering scope.
 */
val LocalSkinsImageLoader = staticCompositionLocalOf<ImageLoader> {
    // Reading this without a provider throws instead of falling back to a default.
    error("No SkinsImageLoader provided")
}

/**
 * CompositionLocal holding the current [SkinsConfig]. `null` when none is provided.
 */
val LocalSkinsConfig = compositionLocalOf<SkinsConfig?> { null }
