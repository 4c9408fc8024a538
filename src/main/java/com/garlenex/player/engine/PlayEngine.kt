/*
 * Defines the contract a playback engine implements. Callers drive it through play, pause, resume,
 * stop and release, bind a Surface, and poll position, buffering and frame statistics, while the
 * engine reports state changes through the one EngineListener given to setListener. Most members
 * have default bodies that do nothing or return neutral values such as false, 0L, -1L or null, so
 * an engine overrides only what it supports and callers must read those values as "not reported".
 * saveState captures url, position, speed, headers and source details, and restoreState takes that
 * snapshot back.
 */
package com.garlenex.player.engine

import android.view.Surface
import com.garlenex.player.FrameStatsSegment
import com.garlenex.player.PlayOption
import com.garlenex.player.PlaybackFrameStats
import com.garlenex.player.PlaybackJank
import com.garlenex.player.SoftwareDecodeSwitch

/**
 * 底层播放引擎抽象接口。
 * 厂商定制项通过 [PlayOption] 表达，引擎自行消费。
 */
interface PlayEngine {

    companion object {
        /** 送显面消费方类型（[setSurfaceConsumer]）。 */
        const val SURFACE_CONSUMER_UNKNOWN = 0
        const val SURFACE_CONSUMER_DIRECT = 1
        const val SURFACE_CONSUMER_GL_TEXTURE = 2
    }

    /**
     * Only the six lifecycle callbacks from onPrepared to onError are abstract. Every other
     * callback has an empty default body, so a listener must implement those six and may override
     * the rest.
     */
    interface EngineListener {
        fun onFirstFrameRendered() {}

        fun onPrepared()
        fun onPlaying()
        fun onPaused()
        fun onBuffering()
        fun onCompleted()
        fun onError(code: Int, message: String)

        fun onHasVideoChanged(hasVideo: Boolean) {}

        /** 视频尺寸变化。 */
        fun onVideoSizeChanged(width: Int, height: Int) {}

        /**
         * Surface 重建后一直没有出新帧。
         *
         * @param blackMs 重建后未出帧的时长。
         */
        fun onSurfaceRebuildNoFrame(blackMs: Long) {}

        /**
         * 出画卡顿状态切换：[stalled]=true 表示进入卡顿，false 表示已恢复。
         */
        fun onPresentStalled(
            stalled: Boolean,
            recoveryStep: Int,
            liveOffsetMs: Long,
            isLive: Boolean,
        ) {}

        /** 直出路输出侧解码器出错。 */
        fun onDirectOutCodecError(message: String) {}

        /** 解码供不上时回调。默认空实现。 */
        fun onDecodeLagging(peakGapMs: Int, fps: Float) {}

        /** 软解切换发生。默认空实现。 */
        fun onSoftwareDecodeSwitched(reason: SoftwareDecodeSwitch.Reason, detail: String?) {}

        /** 倍速被钳制时回调（[requested] 为请求值，[applied] 为实际应用值）。默认空实现。 */
        fun onSpeedClamped(requested: Float, applied: Float, reason: String) {}

        /** 解码器的渲染路径被拒绝。 */
        fun onDecoderRenderPathDenied(decoderName: String) {}

        /** Surface 切换后首帧已送显。[elapsedMs] 为切换至首帧的耗时。默认空。 */
        fun onSurfaceSwapFirstPresent(elapsedMs: Long) {}

        /** Surface 切换失败。 */
        fun onSurfaceSwitchFailed(timedOut: Boolean) {}

        /** 除 [onVideoSizeChanged] 外的视频属性变化。默认空。 */
        fun onVideoAttrsChanged() {}
    }

    /**
     * 回到直播最新点。
     */
    fun seekToLive() {}

    /** 设置判定某解码器渲染路径是否被拒绝的谓词。默认空。 */
    fun setDecoderRenderPathDeny(deny: (decoderName: String?) -> Boolean) {}

    /**
     * These status flags default to false, so an engine that does not override them never reports
     * live playback or a failing source.
     */
    val isLive: Boolean get() = false

    val isNetLostTerminalReported: Boolean get() = false

    val isSourceFailing: Boolean get() = false

    // ==================== 核心控制 ====================
    fun play(url: String)
    fun play(url: String, headers: Map<String, String>)
    fun play(url: String, option: PlayOption)
    fun pause()
    fun resume()
    fun stop()
    fun release()

    /**
     * The parameter is nullable, so callers can pass null to detach the listener.
     */
    fun setListener(listener: EngineListener?)

    /** 绑定 Surface。 */
    fun setSurface(surface: Surface?)

    /**
     * Takes one of the SURFACE_CONSUMER_* constants above; the default body ignores it.
     */
    fun setSurfaceConsumer(consumer: Int) {}

    fun setOutputIsDirect(direct: Boolean) {}

    /**
     * The probe is nullable, so null can be passed to remove it; the default body ignores it.
     */
    fun setPresentationVisibleProbe(probe: (() -> Boolean)?) {}

    fun setAudioOnly(audioOnly: Boolean) {}

    fun secureContentExpected(): Boolean = false

    val isVideoSecure: Boolean get() = false

    val isWaitingForNetwork: Boolean get() = false

    /**
     * Defaults to 0L when the engine reports no live window.
     */
    val liveWindowMs: Long get() = 0L

    val isSourceFailingForNetwork: Boolean get() = false

    // ==================== seek ====================
    fun seekTo(positionMs: Long)

    fun setFrameRateHintDirect(direct: Boolean) {}

    // ==================== 速度 / 倍速 ====================
    fun setSpeed(speed: Float)
    /**
     * Unlike the optional setters around it, both speed methods are abstract and every engine must
     * implement them.
     */
    fun getSpeed(): Float

    // 最近一次渲染的位置（ms）。默认 -1L。
    val lastRenderedPositionMs: Long get() = -1L

    // 默认 -1L。
    fun takeInexactLandingTargetMs(): Long = -1L

    fun setFrameRateHintAllowed(allowed: Boolean) {}

    // ==================== 音量 ====================
    fun mute(muted: Boolean)
    /**
     * mute is required, but the volume boost is optional and ignored by default.
     */
    fun setVolumeBoost(boost: Float) {}

    /**
     * A snapshot of read progress: packet and byte counts, the time of the last packet, and an
     * engine id.
     */
    data class ReadProgress(
        val packets: Long,
        val bytes: Long,
        val lastPacketAtMs: Long,
        val engineId: Int,
    )

    // 未提供时返 null。
    fun readProgress(): ReadProgress? = null

    /**
     * The default getter always returns false and the default setter discards its value, so on an
     * engine that does not override it, setting it has no effect.
     */
    var isDolbyEnabled: Boolean
        get() = false
        set(value) {}

    // ==================== 诊断 / 状态查询 ====================
    val currentPosition: Long
    val bufferedPosition: Long
    val duration: Long
    val bufferDuration: Long
    /**
     * Returns a nullable Boolean, so callers must handle null as a third outcome besides true and
     * false.
     */
    fun hasVideoTrack(): Boolean?
    fun saveState(): PlaybackState?
    fun restoreState(state: PlaybackState?)
    /** 当前视频是否 HDR 视频。 */
    val isVideoHdr: Boolean
    fun videoHdrTransfer(): Int

    fun videoTransferCharacteristics(): Int = 2

    fun videoSampleAspectRatio(): Pair<Int, Int>? = null

    /** 最近一帧送显的时刻。默认 -1L。 */
    fun lastFramePresentedElapsedMs(): Long = -1L

    /**
     * This counter and framesReleasedToSurface default to -1L, which callers must tell apart from
     * a real count of zero.
     */
    fun framesPresentedCount(): Long = -1L

    fun framesReleasedToSurface(): Long = -1L

    fun lastRenderPathSegment(): FrameStatsSegment? = null

    fun playbackFrameStats(): PlaybackFrameStats? = null

    fun playbackJank(): PlaybackJank? = null

    /**
     * bufferedPositionMs is private, so it still takes part in equals, hashCode and copy but
     * cannot be read from outside the class.
     */
    data class PlaybackState(
        val url: String,
        val positionMs: Long,
        private val bufferedPositionMs: Long,
        val speed: Float,
        val headers: Map<String, String>,
        val subtitleUrl: String?,
        val backupHosts: List<String>,
        val p2pRoomId: String?,
        val cacheSource: String?,
    )
}
