package com.yy.myuko.feature.videoplayer.ui.pip

import androidx.compose.ui.geometry.Rect
import kotlinx.coroutines.flow.Flow

/** Picture-in-picture of the player's window. */
interface PipController {
    val isPipSupported: Boolean

    val isInPipMode: Flow<Boolean>

    /** The user closed the PiP window. */
    val closeRequests: Flow<Unit>

    fun enterPip(sourceRect: Rect?, aspectRatio: PipAspectRatio?)

    fun exitPip()

    /** Whether leaving the app enters PiP by itself, with the ratio and source rect to use. */
    fun setAutoEnterEnabled(enabled: Boolean, aspectRatio: PipAspectRatio?, sourceRect: Rect? = null)
}

/** The actions of the PiP window, by their icon. */
enum class PipActionIconKey { Rewind, Play, Pause, FastForward, Close }

/** The app's drawables for the PiP actions; installed at startup. */
object PipIconResolverRegistry {
    @Volatile
    private var resolver: ((PipActionIconKey) -> Int)? = null

    fun install(resolver: (PipActionIconKey) -> Int) {
        this.resolver = resolver
    }

    /** The drawable id for [key]; null before a resolver was installed. */
    fun resolve(key: PipActionIconKey): Int? = resolver?.invoke(key)
}
