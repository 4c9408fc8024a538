/*
 * Defines the callback contract for playback events, where each callback receives an EventTime
 * snapshot of the clock, position, duration, state, engine and session ID at that moment. Every
 * callback except onSeekProcessed and onPlayerError has an empty default body. An implementer
 * therefore overrides only the events it cares about, but must always supply those two.
 */
package com.garlenex.player

import com.garlenex.player.engine.EngineType

/**
 * 统一播放事件回调接口。
 */
interface GarlenexAnalyticsListener {

    /** 事件发生时的播放上下文 */
    data class EventTime(
        val realtimeMs: Long,
        val positionMs: Long,
        val durationMs: Long,
        val currentState: PlayState,
        val engineType: EngineType,
        /** 播放会话 ID */
        val sessionId: Long
    )

    fun onPlaybackStarted(eventTime: EventTime, url: String) {}
    fun onPrepared(eventTime: EventTime) {}
    fun onStateChanged(eventTime: EventTime, oldState: PlayState, newState: PlayState) {}
    fun onBufferingStarted(eventTime: EventTime) {}
    fun onBufferingEnded(eventTime: EventTime, bufferMs: Long) {}
    /** 缓冲百分比更新 */
    fun onBufferingProgress(eventTime: EventTime, percent: Int) {}
    fun onFirstFrameRendered(eventTime: EventTime, elapsedMs: Long) {}
    fun onProgress(eventTime: EventTime, positionMs: Long, durationMs: Long) {}
    fun onSeekStarted(eventTime: EventTime, targetMs: Long) {}
    /**
     * This has no default body, so every implementing class must override it or the class will not
     * compile.
     */
    fun onSeekProcessed(eventTime: EventTime)
    fun onPlaybackCompleted(eventTime: EventTime) {}
    fun onPlayerReleased(eventTime: EventTime) {}
    /**
     * Like onSeekProcessed, this is abstract, so each listener must handle errors explicitly.
     */
    fun onPlayerError(eventTime: EventTime, error: GarlenexError)
    fun onVideoSizeChanged(eventTime: EventTime, width: Int, height: Int) {}
    fun onAudioFocusChanged(eventTime: EventTime, hasFocus: Boolean) {}
    /** 引擎切换 */
    fun onEngineSwitched(eventTime: EventTime, from: EngineType, to: EngineType, reason: String) {}
    fun onQualityChanged(eventTime: EventTime, quality: String) {}
    fun onMetricsReported(eventTime: EventTime, status: String, code: Int, message: String) {}
}
