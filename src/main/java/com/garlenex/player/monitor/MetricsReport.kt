/*
 * Immutable record of one playback session, bundling identifiers, outcome and error, timings,
 * buffering, device, decoder support, network, configuration and stream details into one flat
 * value.
 */
package com.garlenex.player.monitor

/**
 * As a data class it gets value-based equals, hashCode, toString and copy over every property;
 * unlike DeviceInfo, osVersion here is a String and RAM an Int.
 */
data class MetricsReport(
    val appId: String,
    val videoId: String,
    val deviceFp: String,
    val sessionId: String,

    // Result
    val result: String,
    val errorCode: Int,
    val errorMessage: String,

    // Time (ms)
    val firstFrameMs: Int,
    val totalDurationMs: Int,
    val playDurationMs: Int,

    // Buffering
    val bufferingCount: Int,
    val bufferingDurationMs: Int,

    // Device info
    val deviceModel: String,
    val manufacturer: String,
    val osVersion: String,
    val apiLevel: Int,
    val cpu: String,
    val ramMb: Int,

    // Decoder
    val codecH264: Boolean,
    val codecH265: Boolean,

    // Network
    val networkType: String,
    val carrier: String,
    val bandwidthKbps: Int,
    val signalDbm: Int,

    // Config
    val sourceType: String,
    val engineType: String,
    val codecMode: String,

    // Stream
    val resolution: String,
    val bitrateKbps: Int,
)
