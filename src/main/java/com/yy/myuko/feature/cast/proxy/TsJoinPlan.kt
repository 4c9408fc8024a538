/*
 * Models the result of inspecting an HLS playlist for TS joining: a master playlist's variant
 * reference, a known segment list with per-segment durations in seconds, or an unsupported case
 * carrying a reason.
 */
package com.yy.myuko.feature.cast.proxy

sealed interface TsJoinPlan {
    /** 主清单场景：记录变体清单引用。 */
    data class Master(val variantRef: String) : TsJoinPlan

    /** 已知分片的 TS 媒体清单。 */
    data class Segments(
        val segments: List<TsJoinSegment>,
        private val durationsSec: List<Double>,
    ) : TsJoinPlan {
        /**
         * Walks the summed durations in milliseconds and keeps segments from the first one ending
         * after resumeMs; with 4 s and 6 s and resumeMs 5000 (or exactly 4000), the result starts
         * at index 1.
         */
        fun fromPositionMs(resumeMs: Long): List<TsJoinSegment> {
            // A non-positive position or a duration count that differs from the segment count
            // falls back to the whole list.
            if (resumeMs <= 0L || durationsSec.size != segments.size) {
                return segments
            }

            var aheadAcc = 0.0
            durationsSec.forEachIndexed { i, dur ->
                aheadAcc += dur * 1000
                if (aheadAcc > resumeMs) {
                    return segments.subList(i, segments.size)
                }
            }
            // A position at or past the total duration leaves no segments.
            return emptyList()
        }

        /** 返回包含 resumeMs 的分片起点；超出总时长时返回最后一个分片的起点。 */
        fun startMsFor(resumeMs: Long): Long {
            if (resumeMs <= 0L || segments.isEmpty() || durationsSec.size != segments.size) {
                return 0L
            }

            var segmentStart = 0.0
            var previousStart = 0.0
            durationsSec.forEach { dur ->
                val segmentEnd = dur * 1000 + segmentStart
                if (segmentEnd > resumeMs) {
                    return Math.ceil(segmentStart).toLong()
                }
                previousStart = segmentStart
                segmentStart = segmentEnd
            }
            // With 4 s and 6 s, resumeMs 5000 gives 4000, and 20000 also gives 4000.
            return Math.ceil(previousStart).toLong()
        }
    }

    /** 不支持的 TS 媒体清单。 */
    data class Unsupported(private val reason: String) : TsJoinPlan
}
