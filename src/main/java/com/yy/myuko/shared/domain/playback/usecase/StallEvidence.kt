package com.yy.myuko.shared.domain.playback.usecase

import com.yy.myuko.feature.videoplayer.data.SegFetch

/**
 * Diagnostic data collected around a playback stall.
 */
data class StallEvidence(
    val bufferMs: Long?,
    val segs: List<SegFetch>,
    val actualBps: Long?,
    val sessionBps: Long?,
    val noDataMs: Long? = null,
    val dropPct: Double? = null,
    val slowFrames: Int? = null,
    val winCapPct: Int? = null,
    val idleMs: Long? = null,
    val recentOp: StallOp? = null,
    val netChanged: Boolean = false,
    val signalLevel: Int? = null,
    val atMinQuality: Boolean = false,
    val stallMs: Long? = null,
    val declaredBps: Long? = null,
    val speed: Double? = null,
    val probe: String? = null,
    val probeReachable: Boolean? = null,
    val thermalStatus: Int? = null,
    val renderFps: Int? = null,
    val actualMediaBps: Long? = null,
    val narrowband: Boolean = false,
    val stallSpeedBps: Long? = null,
    val preStallSpeedBps: Long? = null,
)
