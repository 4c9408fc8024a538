package com.yy.myuko.feature.videoplayer.player.render

/**
 * Pure decision layer for kernel render-path follow-up.
 */
internal object RenderPathFollow {

    /**
     * Yields `gl:engine` when no engine switch happened while the current
     * path is `direct`; otherwise there is nothing to follow.
     */
    fun onEngineSwitched(current: String?, switched: Boolean): String? =
        if (!switched && current == "direct") "gl:engine" else null

    /**
     * DIRECT is followed only when not already direct. GL is followed only when leaving direct:
     * current "direct" with kernel "x" gives "gl:x", and a null kernel gives "gl:kernel". Null
     * means nothing to follow.
     */
    fun onKernelPath(current: String?, path: RenderPath, kernel: String?): String? = when (path) {
        RenderPath.DIRECT -> if (current != "direct") "direct" else null
        RenderPath.GL -> "gl:${kernel ?: "kernel"}".takeIf { current == "direct" }
    }

    /**
     * One report sample may carry both an engine switch and a direct/GL seam
     * report. The switch wins only when it is true and the current path is
     * missing or direct; otherwise the current path is reported as is.
     */
    fun reported(current: String?, switched: Boolean): String? =
        if (switched && (current == null || current == "direct")) "gl:engine" else current

    /**
     * Same rule for the render mode: a true switch reports `gl` over any
     * known mode.
     */
    fun reportedMode(current: String?, switched: Boolean): String? =
        if (switched && current != null) "gl" else current
}
