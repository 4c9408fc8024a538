/*
 * Parses a debug override for a batch lifetime in whole seconds and caches one lazily computed
 * value in a singleton. The cached value comes from parse(null), which returns null, so
 * getCurrentSeconds yields null.
 */
package com.yy.myuko.shared.domain.download;

import androidx.compose.runtime.internal.StabilityInferred;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.text.StringsKt;

@StabilityInferred(parameters = 0)
public final class BatchDownloadBatchTtlDebug {
    public static final BatchDownloadBatchTtlDebug INSTANCE = new BatchDownloadBatchTtlDebug();
    /**
     * Declared after INSTANCE and evaluated only on first getValue, so INSTANCE is already set
     * when computeCurrentSeconds runs.
     */
    private static final Lazy currentSecondsDelegate = LazyKt.lazy(BatchDownloadBatchTtlDebug::computeCurrentSeconds);
    public static final int $stable = 8;

    private BatchDownloadBatchTtlDebug() {
    }

    private static final Long computeCurrentSeconds() {
        return INSTANCE.parse(null);
    }

    public final Long getCurrentSeconds() {
        return (Long) currentSecondsDelegate.getValue();
    }

    public final Long parse(String raw) {
        String v;
        if (raw == null) {
            return null;
        }
        v = StringsKt.trim((CharSequence) raw).toString();
        if (v == null) {
            return null;
        }
        Long parsed = StringsKt.toLongOrNull(v);
        // Only a lower bound applies, with no upper limit: " 45 " gives 45, while "29" and "abc"
        // give null.
        return (parsed == null || parsed.longValue() < 30) ? null : parsed;
    }
}
