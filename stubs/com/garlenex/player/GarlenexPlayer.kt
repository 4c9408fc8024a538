// Stand-in for the Garlenex player engine (the native/media3 playback kernel), which no registry
// serves: it plays nothing; it holds what callers set and releases.
package com.garlenex.player

import android.content.Context

class GarlenexPlayer(val context: Context) {
    @Volatile
    var isReleased: Boolean = false
        private set

    fun release() {
        isReleased = true
    }
}
