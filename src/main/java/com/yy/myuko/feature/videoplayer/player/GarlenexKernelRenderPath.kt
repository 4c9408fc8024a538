/*
 * Maps a diagnostic rawCode back to its RenderPath.
 */
package com.yy.myuko.feature.videoplayer.player

import com.yy.myuko.feature.videoplayer.player.render.RenderPath

/** 由诊断 rawCode 的 ':' 前缀（忽略大小写）反查渲染路径。 */
internal fun renderPathOf(rawCode: String?): RenderPath? {
    if (rawCode == null) return null
    // Without ':' the whole string is the prefix.
    val prefix = rawCode.substringBefore(':')
    return RenderPath.entries.find { it.code.equals(prefix, ignoreCase = true) }
}
