// Stand-in for the bridge to the native ijkplayer libraries, which are not available here: the
// native side never loads, so the IJK engine is never offered.
package com.garlenex.player.internal

object IjkBridge {
    /** IJK decoding: let the player choose, force hardware, or force software. */
    enum class CodecMode {
        AUTO,
        HARDWARE,
        SOFTWARE,
    }

    @JvmStatic
    fun isNativeAvailable(): Boolean = false
}
