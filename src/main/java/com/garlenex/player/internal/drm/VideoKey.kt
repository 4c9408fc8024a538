/*
 * Holds a video's key bytes and derives 16-byte keys from them by truncating the companion's
 * hmacSha256 over a fixed label or a track ID; equality and hashing rest on the video ID alone.
 */
package com.garlenex.player.internal.drm

import com.garlenex.player.internal.CryptoUtils

class VideoKey(private val videoId: String, val keyBytes: ByteArray, private val expiresAt: Long) {
    fun deriveIndexKey(): ByteArray = hmacSha256(keyBytes, "INDEX".toByteArray()).copyOf(16)
    fun deriveSubKey(trackId: Int): ByteArray {
        // Only the low 16 bits go in, big-endian: track 258 gives bytes 0x01, 0x02.
        val trackIdBytes = byteArrayOf(
            ((trackId shr 8) and 0xFF).toByte(),
            (trackId and 0xFF).toByte()
        )
        return hmacSha256(keyBytes, trackIdBytes).copyOf(16)
    }

    override fun equals(other: Any?) = (this === other) || (other is VideoKey && videoId == other.videoId)
    override fun hashCode() = videoId.hashCode()

    override fun toString() =
        "VideoKey(videoId=$videoId, keyBytes=<${keyBytes.size} bytes>, expiresAt=$expiresAt)"

    companion object {
        fun hmacSha256(key: ByteArray, data: ByteArray): ByteArray = CryptoUtils.hmacSha256(key, data)
    }
}
