/*
 * Passes composable content straight through, adding no wrapper, state or side effects.
 */
package com.yy.myuko.app

import androidx.compose.runtime.Composable

/**
 * Renders [content] unchanged.
 */
@Composable
internal fun DebugFontScale(content: @Composable () -> Unit) {
    content()
}
