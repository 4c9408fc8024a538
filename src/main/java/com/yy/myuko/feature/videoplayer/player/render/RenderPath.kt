package com.yy.myuko.feature.videoplayer.player.render

/** Where decoded frames go: straight to the surface, or through the GL renderer. */
enum class RenderPath(val code: String) {
    DIRECT("direct"),
    GL("gl"),
}
