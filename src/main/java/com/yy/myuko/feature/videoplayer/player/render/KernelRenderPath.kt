package com.yy.myuko.feature.videoplayer.player.render

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** The render path the player kernel uses, and its changes. */
interface KernelRenderPath {
    interface Listener {
        fun onRenderPathChanged(path: RenderPath, reason: String?)

        fun onRenderPathSwitchFailed(reason: String)
    }

    /** Path in use; null when unknown. */
    val current: RenderPath?

    /** Why the kernel needs GL now; null when it does not. */
    fun glReason(): GlReason?

    /** The transform the video layer takes, as its container last declared it. */
    var videoLayerTransform: VideoLayerTransform

    /** The pixel aspect ratio (width over height) of the video the kernel renders; 1 for square pixels. */
    val pixelWidthHeightRatio: StateFlow<Float>

    fun addListener(listener: Listener)

    fun removeListener(listener: Listener)
}

/** For players without a kernel render path. */
object NoKernelRenderPath : KernelRenderPath {
    override val current: RenderPath? get() = null

    override fun glReason(): GlReason? = null

    // No kernel layer to transform.
    override var videoLayerTransform: VideoLayerTransform
        get() = VideoLayerTransform.NONE
        set(_) {}

    override val pixelWidthHeightRatio: StateFlow<Float> = MutableStateFlow(1f)

    override fun addListener(listener: KernelRenderPath.Listener) {}

    override fun removeListener(listener: KernelRenderPath.Listener) {}
}

/** Reasons the kernel keeps or moves frames on GL. */
enum class GlReason(val code: String) {
    SECURE("secure"),
    HDR("hdr"),
    SUPER_RESOLUTION("super_res"),
    SCREENSHOT("screenshot"),
}

/** Which kernel reasons lock the render-mode menu. */
object KernelRenderPathReasons {
    /** Protected content: only the direct path can show it. */
    val SECURE: Set<String> = setOf(GlReason.SECURE.code)

    /** Features that run on GL only. */
    val NEEDS_GL_FEATURE: Set<String> =
        setOf(GlReason.HDR.code, GlReason.SUPER_RESOLUTION.code, GlReason.SCREENSHOT.code)
}
