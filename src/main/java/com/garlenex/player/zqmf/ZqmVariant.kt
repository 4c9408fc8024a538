package com.garlenex.player.zqmf

/**
 * Represents a single video variant (bitrate / resolution / codec rendition)
 * parsed from the ZQMF binary index.
 */
data class ZqmVariant(
    val bitrate: Int,
    val width: Int,
    val height: Int,
    val codec: Codec,
    val segStartIndex: Int,
) {
    /** Video codec identity. */
    enum class Codec(val id: Int) {
        H264(0x01),
        H265(0x02),
        AV1(0x03),
        UNKNOWN(0x00);

        companion object {
            /**
             * Unrecognised ids map to UNKNOWN rather than failing, just as 0x00 does.
             */
            fun fromId(id: Int): Codec = entries.find { it.id == id } ?: UNKNOWN
        }
    }
}
