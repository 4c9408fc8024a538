package com.yy.myuko.shared.domain.playback.usecase;

import com.yy.myuko.shared.domain.playback.model.PlaybackDiagnosticTransferTiming;

import kotlin.ranges.RangesKt;

public final class PlaybackStartupTimelineKt {
    /** 单条 timing 的紧凑字符串 */
    static final String toCompactTiming(PlaybackDiagnosticTransferTiming timing) {
        // Raw milliseconds as elapsed/response/firstByte, with "-" for a missing reading, e.g.
        // "1200/300/-".
        return "" + timing.getElapsedMs() + "/" +
            (timing.getResponseMs() != null ? timing.getResponseMs() : "-") + "/" +
            (timing.getFirstByteMs() != null ? timing.getFirstByteMs() : "-");
    }

    /** 单条 transfer 的可读 timing */
    static final String toReadableTiming(PlaybackDiagnosticTransferTiming timing) {
        String response = timing.getResponseMs() != null
            ? "响应头" + toSeconds(timing.getResponseMs())
            : "未收到响应头";
        String firstByte = timing.getFirstByteMs() != null
            ? "首字节" + toSeconds(timing.getFirstByteMs())
            : "未收到数据";
        // Ongoing timings read as time waited so far; finished ones read as total time.
        return "最近请求" + (timing.getOngoing() ? "已等" : "耗时")
            + toSeconds(timing.getElapsedMs()) + "，" + response + "，" + firstByte;
    }

    static final String toSeconds(long ms) {
        // Rounds to the nearest tenth of a second, and negatives clamp to zero. E.g. 1234 ms gives
        // 12 tenths, "1.2s"; 1250 ms gives 13, "1.3s".
        long tenthsSeconds = (RangesKt.coerceAtLeast(ms, 0L) + 50L) / 100L;
        long seconds = tenthsSeconds / 10L;
        long tenths = tenthsSeconds % 10L;
        return "" + seconds + "." + tenths + "s";
    }
}
