package com.yy.myuko.shared.domain.cast

import com.yy.myuko.feature.cast.ssdp.DeviceInfo
import com.yy.myuko.shared.domain.playback.model.VideoQuality

/**
 * A cast connection, content switch or prepared push held back for the
 * given [owner] until its entitlement is settled.
 */
internal sealed interface PendingCastEntitlementRequest {
    /**
     * Every variant carries an owner, which may be null. Settling happens per owner.
     */
    val owner: CastAccountOwner?

    data class Connection(
        val device: DeviceInfo,
        val sessionId: String,
        override val owner: CastAccountOwner?,
    ) : PendingCastEntitlementRequest

    /**
     * targetDevice may be null, unlike Connection, whose device is required.
     */
    data class ContentSwitch(
        val episode: CastQueueEpisode,
        val quality: VideoQuality?,
        val reason: CastSwitchReason,
        override val owner: CastAccountOwner?,
        val targetDevice: DeviceInfo?,
    ) : PendingCastEntitlementRequest

    data class PreparedPush(
        val sessionId: String,
        override val owner: CastAccountOwner?,
    ) : PendingCastEntitlementRequest
}
