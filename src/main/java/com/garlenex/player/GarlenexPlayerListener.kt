package com.garlenex.player

import com.garlenex.player.engine.EngineType

/**
 * Player-level callbacks of [GarlenexPlayer]. Every callback has an empty default body, so a
 * listener overrides only the events it needs.
 */
interface GarlenexPlayerListener {
    fun onStateChanged(state: PlayState) {}
    fun onPrepared() {}
    fun onBufferingStart() {}
    fun onBufferingEnd(durationMs: Long) {}
    fun onCompleted() {}
    fun onError(error: GarlenexError) {}
    fun onFirstFrameRendered(elapsedMs: Long) {}
    fun onProgress(positionMs: Long, durationMs: Long) {}
    fun onHasVideoChanged(hasVideo: Boolean) {}
    fun onVideoSizeChanged(width: Int, height: Int) {}
    fun onDecodeLagging(windowDropped: Int, rate: Float) {}
    fun onSpeedClamped(requested: Float, clamped: Float, reason: String) {}
    fun onEngineSwitched(from: EngineType, to: EngineType, reason: String) {}
    fun onGlStall(engine: EngineType?, stalledMs: Long) {}
    fun onKernelSoftwareDecodeSwitched(event: SoftwareDecodeSwitch) {}
}
