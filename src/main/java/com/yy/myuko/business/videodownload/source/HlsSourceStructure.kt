/*
 * Captures an HLS playlist's shape as scalar fields plus one string per segment and per key, so
 * two captures can be fingerprinted and compared. The fingerprint and firstDifference both read
 * the same fields, with segments before keys.
 */
package com.yy.myuko.business.videodownload.source

data class HlsSourceStructure(
    val segmentCount: Int,
    val mediaSequence: Long,
    val targetDuration: Int,
    val segments: List<String>,
    val keys: List<String>
) {
    /**
     * Computed once on first access. The input starts with the "s1" tag, and the key count sits
     * between the segment strings and the key strings.
     */
    val fingerprint by lazy {
        sourceFingerprint(
            listOf("s1", segmentCount.toString(), mediaSequence.toString(), targetDuration.toString()) +
                segments + listOf(keys.size.toString()) + keys
        )
    }

    /**
     * Checks the scalars, segment count, each segment, key count and each key, in that order. It
     * returns text for the first mismatch, or null when all match. Each size check runs before its
     * indexed scan, so reading other's list at this list's indices stays in range.
     */
    fun firstDifference(other: HlsSourceStructure): String? = when {
        segmentCount != other.segmentCount ->
            "segmentCount old=$segmentCount new=${other.segmentCount}"
        mediaSequence != other.mediaSequence ->
            "mediaSequence old=$mediaSequence new=${other.mediaSequence}"
        targetDuration != other.targetDuration ->
            "targetDuration old=$targetDuration new=${other.targetDuration}"
        segments.size != other.segments.size ->
            "segmentList old=${segments.size} new=${other.segments.size}"
        else -> segments.indices.firstOrNull { segments[it] != other.segments[it] }?.let {
            "segment[$it](duration|byteRange) old=${segments[it]} new=${other.segments[it]}"
        } ?: when {
            keys.size != other.keys.size -> "keyCount old=${keys.size} new=${other.keys.size}"
            else -> keys.indices.firstOrNull { keys[it] != other.keys[it] }?.let {
                "key[$it](method|iv|range) old=${keys[it]} new=${other.keys[it]}"
            }
        }
    }
}
