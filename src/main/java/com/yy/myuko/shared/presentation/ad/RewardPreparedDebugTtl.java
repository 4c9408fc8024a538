package com.yy.myuko.shared.presentation.ad;

import androidx.compose.runtime.internal.StabilityInferred;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.text.StringsKt;

/**
 * DEBUG 用：覆盖激励 prepared TTL 上限（秒）。
 *
 * 默认值：未设置 → null，使用正式常量
 */
@StabilityInferred(parameters = 0)
public final class RewardPreparedDebugTtl {
    public static final RewardPreparedDebugTtl INSTANCE = new RewardPreparedDebugTtl();

    private RewardPreparedDebugTtl() {}

    /**
     * parse(null) is null, so currentSeconds always stays null.
     */
    private static final Lazy currentSecondsLazy = LazyKt.lazy(
        () -> INSTANCE.parse(null)
    );

    public final Long getCurrentSeconds() {
        return (Long) currentSecondsLazy.getValue();
    }

    /** null=正式常量;[1,86400]s=调整有效上限。 */
    public final Long parse(String value) {
        if (value != null) {
            String trimmed = StringsKt.trim((CharSequence) value).toString();
            if (trimmed != null) {
                Long seconds = StringsKt.toLongOrNull(trimmed);
                if (seconds != null) {
                    // Zero is rejected, so an override is at least one second. "0", "86401" or
                    // decimals give null; "300" gives 300.
                    Long valid = (1L <= seconds && seconds < 86401L) ? seconds : null;
                    if (valid != null) return valid;
                }
            }
        }
        return null;
    }
}
