/*
 * Declares a player feature that exposes diagnostic readings of the engine behind playback: device
 * traits, render mode and path, frame counters, and fallback and switch history. Most readings are
 * nullable properties read on demand; fallback records arrive as a flow instead.
 */
package com.yy.myuko.feature.videoplayer.data

import kotlinx.coroutines.flow.Flow
import org.openani.mediamp.features.Feature
import org.openani.mediamp.features.FeatureKey

/** Read-only facts about the engine behind a player, for diagnostics. Null: unknown. */
interface PlaybackEngineInfo : Feature {
    /** Lower-case engine name. */
    val activeEngine: String?
    val audioDiag: String?
    val deviceSdk: Int?
    val deviceSoc: String?
    val deviceTier: String?
    val directOutEligible: Boolean?
    val directOutFallbacks: Int?
    val displayHdrTypes: String?
    /** Dropped of total frames. */
    val droppedFrames: Pair<Long, Long>?
    val fallbackRecords: Flow<EngineFallbackRecord>
    /** Presented of released frames. */
    val framesPresentedReleased: Pair<Long, Long>?
    val glStall: String?
    val glTex: String?
    val glWait: String?
    val lastSegmentFailed: Boolean
    val lastSegmentServedStartMs: Long?
    val lastSwitch: PlaybackEngineSwitch?
    val legacyFramesPresentedReleased: Pair<Long, Long>?
    val p2p: String?
    val pinnedByEarlierFallback: Boolean
    val renderMode: String?
    val renderModePromptShown: Boolean
    val renderModeSource: String?
    val renderModeSwitch: String?
    val renderPath: String?
    val renderPathSwitchStats: RenderPathSwitchStats? get() = null
    val splitPathFrameStats: SplitPathFrameStats?
    val streamHdr: Boolean?
    val switchCount: Int
    val upstreamUnreachableAgoMs: Long?
    val isEngineStopped: Boolean

    /**
     * This Key lets callers look the feature up with `features[PlaybackEngineInfo]`, the same way
     * PlaybackStall reads PlaybackPauseOrigin.
     */
    companion object Key : FeatureKey<PlaybackEngineInfo>
}
