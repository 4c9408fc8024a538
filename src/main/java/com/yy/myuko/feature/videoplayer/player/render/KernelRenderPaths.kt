package com.yy.myuko.feature.videoplayer.player.render

import org.openani.mediamp.MediampPlayer

/**
 * Locator for the kernel render-path source. A platform may install its own
 * provider via [setProvider].
 *
 * Returns [NoKernelRenderPath] by default, so callers can treat every player
 * uniformly.
 */
object KernelRenderPaths {
    /**
     * Read on every call to of, so setProvider changes only lookups made after it.
     */
    private var provider: (MediampPlayer) -> KernelRenderPath =
        { NoKernelRenderPath }

    fun of(player: MediampPlayer): KernelRenderPath = provider(player)

    fun setProvider(provider: (MediampPlayer) -> KernelRenderPath) {
        this.provider = provider
    }
}
