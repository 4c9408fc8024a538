// Stand-in for the Garlenex player engine (the native/media3 playback kernel), which no registry
// serves: it plays nothing; it holds what callers set and releases.
package com.garlenex.player

import android.content.Context
import com.garlenex.player.di.SdkContainer

class GarlenexPlayer(val context: Context) {
    /** The SDK's services of this player (network monitor, tracer, fallback ...). */
    internal val container = SdkContainer(context)

    @Volatile
    var isReleased: Boolean = false
        private set

    fun release() {
        isReleased = true
        container.release()
    }
}
