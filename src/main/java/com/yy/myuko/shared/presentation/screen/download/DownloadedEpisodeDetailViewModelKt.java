package com.yy.myuko.shared.presentation.screen.download;

import com.yy.myuko.business.videodownload.IncompleteDownloadMarkerKt;

import kotlin.ranges.RangesKt;

public final class DownloadedEpisodeDetailViewModelKt {
    // Missing milliseconds rounded up to whole minutes, at least one minute.
    public static final String incompleteDurationSubText(String str) {
        // Null from the marker yields an empty string; 1 ms gives 1, 60000 gives 1, 60001 gives 2.
        Long missingMs = IncompleteDownloadMarkerKt.incompleteMissingMs(str);
        return missingMs != null ? "约" + RangesKt.coerceAtLeast((missingMs.longValue() + 60000 - 1) / 60000, 1L) + "分钟" : "";
    }
}
