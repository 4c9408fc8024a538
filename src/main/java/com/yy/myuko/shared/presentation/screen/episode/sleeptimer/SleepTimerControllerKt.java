package com.yy.myuko.shared.presentation.screen.episode.sleeptimer;

import androidx.compose.runtime.CompositionLocalKt;
import androidx.compose.runtime.ProvidableCompositionLocal;

import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

public final class SleepTimerControllerKt {
    /**
     * Static local with a null default, so a read outside any provider yields null.
     */
    private static final ProvidableCompositionLocal<SleepTimerController> LocalSleepTimerController = CompositionLocalKt.staticCompositionLocalOf(() -> null);

    /**
     * @param remainingMs 剩余毫秒
     *
     * @return 即 `16:00` 或 `2:15:00`
     */
    public static final String formatSleepTimerRemaining(long remainingMs) {
        // Rounds up to whole seconds, so 1 ms left shows 00:01, not 00:00. Negative input clamps
        // to 0. Example: 960001 ms gives 961 s, shown as 16:01.
        long totalSeconds = RangesKt.coerceAtLeast((remainingMs + 999L) / 1000L, 0L);
        long h = totalSeconds / 3600L;
        long m = (totalSeconds % 3600L) / 60L;
        long s = totalSeconds % 60L;
        // Hours appear only from 3600 s up and are not padded. Example: 8100 s gives 2:15:00.
        if (h > 0L) {
            return h + ":" + StringsKt.padStart(String.valueOf(m), 2, '0') + ":" + StringsKt.padStart(String.valueOf(s), 2, '0');
        } else {
            return StringsKt.padStart(String.valueOf(m), 2, '0') + ":" + StringsKt.padStart(String.valueOf(s), 2, '0');
        }
    }

    public static final ProvidableCompositionLocal<SleepTimerController> getLocalSleepTimerController() {
        return LocalSleepTimerController;
    }
}
