package com.yy.myuko.shared.domain.cast

/**
 * Carries a resolved [CastMedia] with its optional [CastPlaybackQueue] and owner.
 */
data class PreparedCastRequest(
    val media: CastMedia,
    val queue: CastPlaybackQueue?,
    val owner: CastAccountOwner?,
    val compatRecast: Boolean = false,
    /** Whether the cast was started from phone playback. */
    val fromPhonePlayback: Boolean = false,
)
