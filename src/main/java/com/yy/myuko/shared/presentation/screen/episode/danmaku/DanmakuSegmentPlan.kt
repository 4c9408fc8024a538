/*
 * Splits playback time into fixed 360,000 ms segments and plans which danmaku segments to fetch,
 * keep and trim. segmentIndexOf and segmentWindow convert between milliseconds and segment
 * indices, and every other function groups items through segmentIndexOf. segmentsToLoad picks the
 * current segment and possibly the next one. retainNearSegments and capRetainedItems shrink items
 * and their loaded set together. Callers supply item time and id through lambdas, so the items can
 * be any type.
 */
package com.yy.myuko.shared.presentation.screen.episode.danmaku

internal object DanmakuSegmentPlan {

    data class Retained<T>(
        val items: List<T>,
        val loaded: Set<Int>,
    )

    /**
     * droppedSegments keeps the order in which segments were dropped. overCapProtectedOnly is true
     * when the count still exceeds the cap after every unprotected segment has been dropped.
     */
    data class Capped<T>(
        val retained: Retained<T>,
        val droppedSegments: Set<Int>,
        val overCapProtectedOnly: Boolean,
    )

    /** 单段上限保护：优先裁越远段，绝不裁当前段、当前段的下一段和 [anchorSegment]。 */
    fun <T> capRetainedItems(
        retained: Retained<T>,
        anchorSegment: Int,
        currentSegment: Int,
        maxItems: Int = 200_000,
        timeOf: (T) -> Long,
    ): Capped<T> {
        if (retained.items.size <= maxItems) {
            return Capped(retained, emptySet(), overCapProtectedOnly = false)
        }
        /**
         * Per-segment counts are only built on the over-cap path, so lists under the cap skip this
         * grouping pass.
         */
        val bySegment = retained.items.groupingBy { segmentIndexOf(timeOf(it)) }.eachCount()
        val protectedSegments = setOf(currentSegment, currentSegment + 1, anchorSegment)
        val dropCandidates = bySegment.keys.filterNot { it in protectedSegments }
            .sortedWith(compareByDescending<Int> { kotlin.math.abs(it - currentSegment) }.thenBy { it })
        var size = retained.items.size
        val drop = linkedSetOf<Int>()
        for (segment in dropCandidates) {
            // Whole segments are dropped, so the final size can fall well below maxItems.
            if (size <= maxItems) break
            drop += segment
            size -= bySegment.getValue(segment)
        }
        val items = if (drop.isEmpty()) {
            retained.items
        } else {
            retained.items.filterNot { it -> segmentIndexOf(timeOf(it)) in drop }
        }
        /**
         * A dropped segment is also removed from loaded, so segmentsToLoad will request it again.
         */
        val loaded = if (retained.loaded.any { it in drop }) retained.loaded - drop else retained.loaded
        return Capped(
            retained = Retained(items, loaded),
            droppedSegments = drop,
            overCapProtectedOnly = size > maxItems,
        )
    }

    /** 以 [centerSegment] 为中心只保留近 [radius] 段的内容；远处既不保留 items 也不保留 loaded。 */
    fun <T> retainNearSegments(
        items: List<T>,
        loaded: Set<Int>,
        centerSegment: Int,
        radius: Int = 2,
        timeOf: (T) -> Long,
    ): Retained<T> {
        // A negative radius acts as 0. Center 3 with radius 2 keeps segments 1..5.
        val window = (centerSegment - radius.coerceAtLeast(0))..(centerSegment + radius.coerceAtLeast(0))
        val keptLoaded = if (loaded.any { it !in window }) loaded.filterTo(HashSet()) { it in window } else loaded
        // The list is scanned first so that, when nothing falls outside the window, the same list
        // instance is returned without copying.
        val keptItems = if (items.any { segmentIndexOf(timeOf(it)) !in window }) {
            items.filter { segmentIndexOf(timeOf(it)) in window }
        } else {
            items
        }
        return Retained(keptItems, keptLoaded)
    }

    /** 按 id 去重合并：已存在的 id 不重复加入；没有新增时原样返回 [existing]。 */
    fun <T> mergeDedupById(existing: List<T>, incoming: List<T>, idOf: (T) -> String): List<T> {
        if (incoming.isEmpty()) return existing
        // Existing ids seed the set. Duplicates inside incoming are also collapsed, and the first
        // occurrence wins.
        val seen = HashSet<String>(existing.size + incoming.size)
        existing.forEach { seen += idOf(it) }
        val added = ArrayList<T>()
        for (m in incoming) {
            if (seen.add(idOf(m))) added += m
        }
        // When nothing new was added, the identical existing list is returned.
        return if (added.isEmpty()) existing else existing + added
    }

    /**
     * 当前段 + 预加载后一段；segmented 模式下末端不把越过视频总时长的下一段算作新段。
     */
    fun segmentsToLoad(positionMillis: Long, loaded: Set<Int>, durationMillis: Long): List<Int> {
        val out = ArrayList<Int>()
        val current = segmentIndexOf(positionMillis)
        if (current !in loaded) {
            out += current
        }
        val currentWindow = segmentWindow(current)
        // The next segment is preloaded within the last minute of the current one. At 330,000 ms
        // the segment is 0, remaining is 29,999, and segment 1 is added if 360,000 is less than
        // the duration.
        val remaining = currentWindow.last - positionMillis
        val next = current + 1
        val nextStart = next * SEGMENT_DURATION_MILLIS
        // A non-positive duration is treated as unknown, so the end-of-video check is skipped.
        if (remaining in 0 until PRELOAD_WINDOW_MILLIS &&
            (durationMillis <= 0L || nextStart < durationMillis) &&
            next !in loaded && next !in out
        ) {
            out += next
        }
        return out
    }

    /** [positionMillis] 所属段。 */
    fun segmentIndexOf(positionMillis: Long): Int {
        // Zero and negative positions map to segment 0.
        if (positionMillis <= 0L) return 0
        return (positionMillis / SEGMENT_DURATION_MILLIS).toInt()
    }

    /** 段 [index] 覆盖的毫秒区间；负数按第 0 段处理。 */
    fun segmentWindow(index: Int): LongRange {
        val start = index.coerceAtLeast(0) * SEGMENT_DURATION_MILLIS
        // The range is inclusive. Index 2 covers 720,000..1,079,999.
        return start..(start + SEGMENT_DURATION_MILLIS - 1L)
    }

    /**
     * A video is segmented only when it is longer than both the debug whole-load limit and one
     * segment, so a limit below 360,000 ms has no effect.
     */
    fun shouldSegment(
        durationMillis: Long,
        wholeMaxMillis: Long = DanmakuWholeMaxDebug.wholeMaxMillis(),
    ): Boolean = durationMillis > maxOf(wholeMaxMillis, SEGMENT_DURATION_MILLIS)

    /** 时长未知（<= 0）或需要分段时按段加载。 */
    fun segmentedLoad(
        durationMillis: Long,
        wholeMaxMillis: Long = DanmakuWholeMaxDebug.wholeMaxMillis(),
    ): Boolean = durationMillis <= 0L || shouldSegment(durationMillis, wholeMaxMillis)

    const val SEGMENT_DURATION_MILLIS = 360_000L
    const val PRELOAD_WINDOW_MILLIS = 60_000L
}
