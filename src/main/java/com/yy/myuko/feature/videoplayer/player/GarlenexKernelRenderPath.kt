/*
 * Maps a diagnostic rawCode back to its RenderPath.
 */
package com.yy.myuko.feature.videoplayer.player

import com.yy.myuko.feature.videoplayer.player.render.GlReason
import com.yy.myuko.feature.videoplayer.player.render.KernelRenderPath
import com.yy.myuko.feature.videoplayer.player.render.RenderPath
import com.yy.myuko.feature.videoplayer.player.render.VideoLayerTransform
import com.garlenex.player.GarlenexPlayer
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.flow.StateFlow

/** 由诊断 rawCode 的 ':' 前缀（忽略大小写）反查渲染路径。 */
internal fun renderPathOf(rawCode: String?): RenderPath? {
    if (rawCode == null) return null
    // Without ':' the whole string is the prefix.
    val prefix = rawCode.substringBefore(':')
    return RenderPath.entries.find { it.code.equals(prefix, ignoreCase = true) }
}

/**
 * The render path of a [GarlenexPlayer] kernel: what the kernel last reported
 * through [onKernelReport] (null until it reports), handed on to the listeners.
 */
internal class GarlenexKernelRenderPath(
    private val kernel: GarlenexPlayer,
) : KernelRenderPath {
    private val listeners = CopyOnWriteArrayList<KernelRenderPath.Listener>()

    @Volatile
    override var current: RenderPath? = null
        private set

    @Volatile
    private var glReason: GlReason? = null

    override fun glReason(): GlReason? = glReason

    @Volatile
    override var videoLayerTransform: VideoLayerTransform = VideoLayerTransform.NONE

    override val pixelWidthHeightRatio: StateFlow<Float> get() = kernel.pixelWidthHeightRatioFlow

    override fun addListener(listener: KernelRenderPath.Listener) {
        listeners.addIfAbsent(listener)
    }

    override fun removeListener(listener: KernelRenderPath.Listener) {
        listeners.remove(listener)
    }

    /** A diagnostic code from the kernel (`path[:reason]`); an unknown path is ignored. */
    fun onKernelReport(rawCode: String?) {
        val path = renderPathOf(rawCode) ?: return
        current = path
        val reason = rawCode?.substringAfter(':', "")?.takeIf { it.isNotEmpty() }
        glReason = GlReason.entries.find { it.code.equals(reason, ignoreCase = true) }
        listeners.forEach { it.onRenderPathChanged(path, reason) }
    }
}
