package com.yy.myuko.business.videodownload.protocol

/** A resource a playlist points at, handed to [M3u8Parser.rewriteToLocal] to name its local copy. */
sealed interface ResourceRef {
    data class TsSegment(val segment: Segment) : ResourceRef
    data class Key(val keyInfo: KeyInfo) : ResourceRef
    data class SubPlaylist(val variant: Variant) : ResourceRef
}
