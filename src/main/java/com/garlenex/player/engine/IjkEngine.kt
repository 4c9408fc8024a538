/*
 * Records the url, headers, start position and speed from play, seek and speed calls, and reports
 * them back as position and saved state. play only checks that the native library is available and
 * reports an error to the listener when it is not. duration reads as 0, and bufferedPosition
 * equals currentPosition.
 */
package com.garlenex.player.engine

import android.view.Surface
import com.garlenex.player.PlayOption
import com.garlenex.player.internal.IjkBridge

/**
 * IJK 引擎，经 [IjkBridge] 驱动原生 ijkplayer。原生库不可用时 play 即报错，交由兜底换引擎。
 */
class IjkEngine : PlayEngine {
    /** 解码模式；[forceSoftwareDecode] 后为 SOFTWARE。 */
    var codecMode: IjkBridge.CodecMode = IjkBridge.CodecMode.AUTO
        private set

    private var listener: PlayEngine.EngineListener? = null
    private var url: String = ""
    private var headers: Map<String, String> = emptyMap()
    private var positionMs = 0L
    private var speed = 1f

    fun forceSoftwareDecode() {
        codecMode = IjkBridge.CodecMode.SOFTWARE
    }

    override fun play(url: String) = play(url, emptyMap())

    override fun play(url: String, headers: Map<String, String>) {
        this.url = url
        this.headers = headers
        if (!IjkBridge.isNativeAvailable()) {
            // The error goes to whichever listener setListener installed; if none is set, nothing
            // is reported.
            listener?.onError(MEDIA_ERROR_UNKNOWN, "IJK native library unavailable")
        }
    }

    override fun play(url: String, option: PlayOption) {
        // This can only switch software decode on: a later option without the flag keeps codecMode
        // at SOFTWARE.
        if (option.forceSoftwareDecode) forceSoftwareDecode()
        // A negative start clamps to 0; for example, -500 becomes 0.
        positionMs = option.startPosition.coerceAtLeast(0L)
        speed = option.playbackSpeed
        // The two-argument play stores the url and headers and runs the native check.
        play(url, option.headers)
    }

    override fun pause() {}
    override fun resume() {}
    override fun stop() {}
    override fun release() {
        // Clearing the listener stops any later error reports.
        listener = null
    }

    override fun setListener(listener: PlayEngine.EngineListener?) {
        this.listener = listener
    }

    override fun setSurface(surface: Surface?) {}

    override fun seekTo(positionMs: Long) {
        this.positionMs = positionMs.coerceAtLeast(0L)
    }

    override fun setSpeed(speed: Float) {
        this.speed = speed
    }

    override fun getSpeed(): Float = speed

    override fun mute(muted: Boolean) {}

    override val currentPosition: Long get() = positionMs
    override val bufferedPosition: Long get() = positionMs
    override val duration: Long get() = 0L
    override val bufferDuration: Long get() = 0L

    override fun hasVideoTrack(): Boolean? = null

    override fun saveState(): PlayEngine.PlaybackState =
        PlayEngine.PlaybackState(url, positionMs, positionMs, speed, headers, null, emptyList(), null, null)

    override fun restoreState(state: PlayEngine.PlaybackState?) {
        // A null state leaves everything unchanged.
        state ?: return
        speed = state.speed
        positionMs = state.positionMs
        // Speed and position are set before play, and play leaves them as they are; the position
        // is not clamped here as it is in seekTo.
        play(state.url, state.headers)
    }

    override val isVideoHdr: Boolean get() = false
    override fun videoHdrTransfer(): Int = 0

    private companion object {
        /** ijkplayer 的 MEDIA_ERROR_UNKNOWN。 */
        const val MEDIA_ERROR_UNKNOWN = 1
    }
}
