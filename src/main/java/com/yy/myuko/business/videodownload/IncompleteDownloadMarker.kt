/*
 * Builds the INCOMPLETE failure string by compressing skipped segment indices into ranges, which
 * incompleteSkippedIndices expands back into a list.
 */
package com.yy.myuko.business.videodownload

/**
 * 不完整下载的 errorMessage 格式：
 *
 * ```
 * INCOMPLETE skipped=5,11-13 total=72 missingMs=52000
 * ```
 *
 * skipped 区间压缩（连续段用 a-b），missingMs 为丢失时长毫秒。
 */
internal object IncompleteDownloadMarker {
    /**
     * Deduplicates and sorts the indices, then extends a run while each index is one past its end.
     * For example, [13,5,11,12] gives "5,11-13".
     */
    private fun compressRanges(indices: List<Int>): String {
        if (indices.isEmpty()) return ""
        val sorted = indices.distinct().sorted()
        val ranges = mutableListOf<String>()
        var start = sorted.first()
        var end = start
        for (i in 1 until sorted.size) {
            val cur = sorted[i]
            if (cur == end + 1) {
                end = cur
            } else {
                ranges.add(if (start == end) "$start" else "$start-$end")
                start = cur
                end = cur
            }
        }
        // Flushes the final run, which the loop never emits.
        ranges.add(if (start == end) "$start" else "$start-$end")
        return ranges.joinToString(",")
    }

    /**
     * An empty index list leaves "skipped=" blank.
     */
    fun build(
        skippedSegmentIndices: List<Int>,
        totalSegments: Int,
        missingMs: Long,
    ): String =
        "INCOMPLETE skipped=${compressRanges(skippedSegmentIndices)} " +
            "total=$totalSegments missingMs=$missingMs"
}
