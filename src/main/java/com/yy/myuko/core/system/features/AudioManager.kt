package com.yy.myuko.core.system.features

import android.content.Context

/** Audio streams whose volume the app reads and writes. */
enum class StreamType { SYSTEM, RING, MUSIC, ALARM, NOTIFICATION }

/**
 * Volume of the system audio streams, as fractions 0..1.
 */
interface AudioManager {
    fun getVolume(streamType: StreamType): Float

    /** [explicitPersist] marks a change the user made on purpose. */
    fun setVolume(streamType: StreamType, volume: Float, explicitPersist: Boolean)
}

/** Raw access to the platform's stream volume indexes. */
internal interface SystemVolumeAccess {
    fun get(stream: Int): Int

    fun max(stream: Int): Int

    fun set(stream: Int, index: Int)

    fun adjust(stream: Int, direction: Int)
}

/** Where audio diagnostics (event, message) go; null drops them. */
object SystemAudioDiagnostics {
    @Volatile
    var sink: ((event: String, message: String) -> Unit)? = null
}

/** The app-wide [AudioManager] of this process. */
val Context.audioManager: AudioManager
    get() = AndroidAudioManager.of(this)
