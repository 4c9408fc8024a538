/*
 * Holds one cast state snapshot as an immutable data class. The defaults describe a disconnected
 * state that is still searching, with no devices, no playback and all four capability flags false.
 * Updates produce a new instance through copy(). The single derived property combines the
 * entitlement with the ad-availability and withholding flags.
 */
package com.yy.myuko.shared.presentation.screen.cast

import androidx.compose.runtime.Immutable
import com.yy.myuko.shared.domain.cast.CastAutoPlayCountdown
import com.yy.myuko.shared.domain.cast.CastDeviceCapabilities
import com.yy.myuko.shared.domain.cast.CastEntitlement
import com.yy.myuko.shared.domain.cast.CastQueueEpisode
import com.yy.myuko.shared.domain.cast.CastRemotePlayback
import com.yy.myuko.shared.domain.cast.CastSessionNotice
import com.yy.myuko.shared.domain.cast.CastSessionState
import com.yy.myuko.shared.domain.cast.RememberedCastDevice
import com.yy.myuko.shared.domain.playback.model.VideoQuality

/**
 * Compose treats instances as unchanging after construction, so a field changed in place would not
 * trigger recomposition; replace the whole object instead.
 */
@Immutable
data class CastState(
    val currentId: String? = null,
    val devices: List<CastDeviceInfo> = emptyList(),
    val rememberedDevices: List<RememberedCastDevice> = emptyList(),
    val isSearching: Boolean = true,
    val searchSessionId: Long = 0L,
    val sessionState: CastSessionState = CastSessionState.Disconnected,
    val playback: CastRemotePlayback? = null,
    val capabilities: CastDeviceCapabilities = CastDeviceCapabilities(false, false, false, false),
    val resumeStartedOver: Boolean = false,
    val seekBlocked: Boolean = false,
    val episodes: List<CastQueueEpisode> = emptyList(),
    val qualities: List<VideoQuality> = emptyList(),
    val countdown: CastAutoPlayCountdown? = null,
    val notice: CastSessionNotice? = null,
    val entitlement: CastEntitlement? = null,
    val remainingSeconds: Long? = null,
    val coverUrl: String = "",
    val isChangingDevice: Boolean = false,
    val isRewardedAdAvailable: Boolean = false,
    val onlineFallbackPrompt: CastOnlineFallbackPrompt? = null,
    val isLocalNetworkUnavailable: Boolean = false,
    val manualProbeOutcome: CastManualProbeOutcome? = null,
    val manualProbeEpoch: Int = 0,
    val isExiting: Boolean = false,
    val rewardSlotWithheld: Boolean = false,
) {
    /**
     * Yields the entitlement itself, or null whenever any condition fails or no entitlement
     * exists.
     */
    val watchAdEntitlement: CastEntitlement?
        get() = entitlement?.takeIf {
            // For example, with rewarded ads available and nothing withheld, an entitlement with
            // watchAdAvailable true but adRewardMinutes 0 still yields null.
            isRewardedAdAvailable &&
                !rewardSlotWithheld &&
                it.watchAdAvailable &&
                it.adRewardMinutes > 0
        }
}
