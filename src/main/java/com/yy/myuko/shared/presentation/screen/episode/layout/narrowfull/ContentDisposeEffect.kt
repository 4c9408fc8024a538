/*
 * Acts as a Compose DisposableEffect result that logs the page tag, mount flag and player hash
 * when the effect is disposed.
 */
package com.yy.myuko.shared.presentation.screen.episode.layout.narrowfull

import androidx.compose.runtime.DisposableEffectResult

import org.openani.mediamp.MediampPlayer

/**
 * Logs a debug message when the vertical player content is disposed.
 */
internal class ContentDisposeEffect(
    private val pageTag: String,
    private val shouldMountVideo: Boolean,
    private val playerState: MediampPlayer,
) : DisposableEffectResult {
    /**
     * Runs when the effect leaves composition or its keys change; it only logs and releases
     * nothing.
     */
    override fun dispose() {
        VerticalContentLogger.d {
            "content_dispose pageTag=$pageTag shouldMountVideo=$shouldMountVideo " +
                "player=${playerState.hashCode()}"
        }
    }
}
