package com.garlenex.player.codec

/** Codec a device plays best, best first. */
enum class PreferredCodec {
    SUPER_RES,
    AV1,
    HEVC,
    H264,
}
