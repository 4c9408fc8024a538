/*
 * Holds a parsed ZQMF index: public duration, variants and segments, plus private version, flags,
 * keyId and signature. Two indexes are equal when keyId bytes and version match; the hash uses
 * keyId alone, so equal indexes hash alike.
 */
package com.garlenex.player.zqmf

/**
 * ZQMF 容器索引。
 */
class ZqmIndex(
    private val version: Int,
    private val flags: Int,
    private val keyId: ByteArray,
    val durationMs: Long,
    val variants: List<ZqmVariant>,
    val segments: List<ZqmSegment>,
    private val hmacSignature: ByteArray
) {
    /**
     * Reads bit 0 of flags: 3 gives true, 2 gives false.
     */
    val hasMultiBitrate: Boolean
        get() = (flags and 1) != 0

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ZqmIndex) return false
        return keyId.contentEquals(other.keyId) && version == other.version
    }

    override fun hashCode(): Int = keyId.contentHashCode()

    override fun toString(): String =
        "ZqmIndex(version=$version, flags=$flags, keyId=${keyId.contentToString()}, " +
            "durationMs=$durationMs, variants=$variants, segments=$segments, " +
            "hmacSignature=${hmacSignature.contentToString()})"
}
