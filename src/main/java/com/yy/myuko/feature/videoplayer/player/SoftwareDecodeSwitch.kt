/*
 * Records whether the host app or the player kernel forced software decoding, and why.
 */
package com.yy.myuko.feature.videoplayer.player

/** 软解切换来源：宿主强制 vs 内核软切 */
data class SoftwareDecodeSwitch(
    val source: Source,
    val reason: String,
) {
    enum class Source { HOST_FORCED, KERNEL }
}
