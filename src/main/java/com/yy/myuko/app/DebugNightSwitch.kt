package com.yy.myuko.app

import androidx.compose.runtime.Composable

/**
 * Renders [content] unchanged, like [DebugFontScale].
 */
@Composable
internal fun DebugNight(content: @Composable () -> Unit) {
    // Same pass-through as DebugFontScale; nothing is changed around content.
    content()
}
