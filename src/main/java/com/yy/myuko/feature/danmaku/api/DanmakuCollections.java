/*
 * Computes danmaku time windows scaled by playback speed, and keeps a list sorted by play time in
 * order when new items are inserted.
 */
package com.yy.myuko.feature.danmaku.api;

import java.util.ArrayList;
import java.util.List;

import kotlin.ranges.RangesKt;

public final class DanmakuCollections {
    private static final long FreshStartBackfillBaseMillis = 10000;

    /**
     * Example: speed 2.0 gives 6000 ms, while speed 0.5 gives 1500, which is raised to the 3000 ms
     * floor.
     */
    public static final long danmakuStaleVideoMillis(float playbackSpeed) {
        return RangesKt.coerceAtLeast((long) (playbackSpeed * ((double) 3000)), 3000L);
    }

    /**
     * Speed is floored at 0.1, so zero or a negative speed gives 1000 ms, and 1.5 gives 15000 ms.
     */
    public static final long freshStartBackfillWindowMillis(float playbackSpeed) {
        // Non-finite speeds fall back to 1.0
        return (long) ((double) FreshStartBackfillBaseMillis * (Math.abs(playbackSpeed) <= Float.MAX_VALUE ? RangesKt.coerceAtLeast(playbackSpeed, 0.1f) : 1.0f));
    }

    /**
     * Binary search over a list sorted by ascending play time. Returns the first index whose time
     * is at least playTimeMillis, size() if there is none, and 0 for an empty list.
     */
    static final int lowerBoundByTime(List<DanmakuInfo> list, long playTimeMillis) {
        int low = 0;
        int high = list.size();
        while (low < high) {
            int mid = (low + high) >>> 1;
            if (list.get(mid).getPlayTimeMillis() < playTimeMillis) {
                low = mid + 1;
            } else {
                high = mid;
            }
        }
        return low;
    }

    static final List<DanmakuInfo> withInserted(List<DanmakuInfo> list, List<DanmakuInfo> inserted) {
        ArrayList<DanmakuInfo> result = new ArrayList<>(list.size() + inserted.size());
        result.addAll(list);
        // Insert each item after any existing items with the same play time
        for (DanmakuInfo item : inserted) {
            // Example: for times [100, 200, 200, 300], inserting 200 searches for 201 and lands at
            // index 3, after both 200s.
            result.add(lowerBoundByTime(result, item.getPlayTimeMillis() + 1), item);
        }
        return result;
    }
}
