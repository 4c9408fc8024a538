/*
 * A playlist is either a master listing variant streams or a media playlist holding segments,
 * keys, version, target duration and media sequence.
 */
package com.yy.myuko.business.videodownload.protocol

sealed interface M3u8Playlist {
    data class Master(val variants: List<Variant>) : M3u8Playlist
    data class Media(
        val segments: List<Segment>,
        val keys: List<KeyInfo>,
        val version: Int,
        val targetDuration: Int,
        val mediaSequence: Long,
    ) : M3u8Playlist
}
