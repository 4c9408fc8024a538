package com.yy.myuko.feature.videoplayer.player.render

/** How the video layer follows its container: not at all, or moving with it (shared move, PiP). */
enum class VideoLayerTransform { NONE, MOVE }

/** Tells the kernel's render path which transform the video layer takes. */
fun interface VideoLayerTransformDeclarer {
    fun declare(transform: VideoLayerTransform)
}

/**
 * A container that moves, fades or clips needs a layer that follows it; in system PiP the system
 * window shows the frame, and the layer stays.
 */
fun videoLayerTransformFor(traits: VideoContainerTraits): VideoLayerTransform = when {
    traits.systemPip -> VideoLayerTransform.NONE
    traits.moves || traits.fades || traits.roundedClip -> VideoLayerTransform.MOVE
    else -> VideoLayerTransform.NONE
}

/** The hint with the GL choice forced by the system: GL then is the only choice. */
fun withSystemGl(hint: RenderModeMenuHint, forcedGl: Boolean): RenderModeMenuHint =
    if (forcedGl && hint == RenderModeMenuHint.NONE) RenderModeMenuHint.NEEDS_GL else hint

@JvmName("withSystemGlOf")
fun RenderModeMenuHint.withSystemGl(forcedGl: Boolean): RenderModeMenuHint = withSystemGl(this, forcedGl)

/** The display size of a [width]×[height] video whose pixels are [pixelWidthHeightRatio] wide. */
fun sarCorrectedVideoSize(width: Int, height: Int, pixelWidthHeightRatio: Float): Pair<Int, Int> =
    if (pixelWidthHeightRatio > 0f && pixelWidthHeightRatio != 1f) {
        (width * pixelWidthHeightRatio).toInt() to height
    } else {
        width to height
    }
