package com.yy.myuko.feature.videoplayer.player.render

import com.yy.myuko.feature.videoplayer.player.RenderModeChoice

/** What the render-mode menu shows and locks for the current content. */
enum class RenderModeMenuHint(
    val text: String?,
    val disabledChoices: Set<RenderModeChoice>,
) {
    NONE(null, emptySet()),
    /** Protected content plays on the direct path only. */
    SECURE_ONLY("受保护内容", setOf(RenderModeChoice.GL)),
    /** A feature in use needs GL. */
    NEEDS_GL(
        "当前功能需要 GL",
        setOf(RenderModeChoice.DIRECT),
    ),
}
