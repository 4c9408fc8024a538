/*
 * The full set of inputs to the cast state machine. The groups are device discovery and choice,
 * playback control, episode and quality changes, volume, auto-play, playback recovery,
 * reconnecting, permissions, entitlement and membership, and online fallback. Payload-free intents
 * are data objects, so each is one shared value compared by type. Intents that carry data are data
 * classes, compared by their fields.
 */
package com.yy.myuko.shared.presentation.screen.cast

import com.yy.myuko.shared.domain.cast.CastPlaybackSpeed
import com.yy.myuko.shared.domain.cast.CastQueueEpisode
import com.yy.myuko.shared.domain.playback.model.VideoQuality

/** What the cast screen asks its state machine to do. */
sealed interface CastAction {
    data object SearchDevice : CastAction
    /**
     * Carries the address exactly as a string. Any parsing or validation is left to whoever
     * handles the action.
     */
    data class ProbeManualAddress(val address: String) : CastAction
    data object ChangeDevice : CastAction
    data object Back : CastAction
    data class SelectDevice(val device: CastDeviceInfo) : CastAction
    data object TogglePlaying : CastAction
    data class SelectPlaybackSpeed(val speed: CastPlaybackSpeed) : CastAction
    /**
     * SeekTo carries a target position, while SeekBy carries an offset from the current one. Both
     * are in milliseconds.
     */
    data class SeekTo(val positionMillis: Long) : CastAction
    data class SeekBy(val deltaMillis: Long) : CastAction
    data object PreviousEpisode : CastAction
    data object NextEpisode : CastAction
    data class SelectEpisode(val episode: CastQueueEpisode) : CastAction
    data class SelectQuality(val quality: VideoQuality) : CastAction
    data object VolumeDown : CastAction
    data object VolumeUp : CastAction
    data object CancelAutoPlay : CastAction
    data object PlayNow : CastAction
    data object RetryAutoPlay : CastAction
    data object RetryRemotePlayback : CastAction
    data object TryCompatiblePlayback : CastAction
    data object Reconnect : CastAction
    data object Disconnect : CastAction
    data object NotificationPermissionGranted : CastAction
    data object WatchAdForEntitlement : CastAction
    data object DismissEntitlement : CastAction
    data object DismissFirstSuccessGuide : CastAction
    data object OpenMembership : CastAction
    data object MembershipExchanged : CastAction
    data object ConfirmOnlineFallback : CastAction
    data object DismissOnlineFallback : CastAction
}
