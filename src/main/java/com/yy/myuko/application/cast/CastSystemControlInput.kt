package com.yy.myuko.application.cast

import com.yy.myuko.shared.domain.cast.CastRemotePlayback

/** @see systemControlInput */
internal data class CastSystemControlInput(
    val deviceName: String,
    val playback: CastRemotePlayback?,
    val controls: CastSystemControlAvailability,
)
