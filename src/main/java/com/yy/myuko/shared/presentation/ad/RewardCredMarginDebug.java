package com.yy.myuko.shared.presentation.ad;

import androidx.compose.runtime.internal.StabilityInferred;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.text.StringsKt;

/**
 * DEBUG 用：覆盖 rewarded 凭据截止时刻余量（秒）。
 *
 * 默认值：未设置 → null，使用正式常量
 */
@StabilityInferred(parameters = 0)
public final class RewardCredMarginDebug {
    public static final RewardCredMarginDebug INSTANCE = new RewardCredMarginDebug();

    private RewardCredMarginDebug() {}

    /**
     * parse(null) returns null, so currentSeconds always stays null.
     */
    private static final Lazy currentSecondsLazy = LazyKt.lazy(
        () -> INSTANCE.parse(null)
    );

    public final Long getCurrentSeconds() {
        return (Long) currentSecondsLazy.getValue();
    }

    /** null=正式常量;[0,86400]s=调整余量。 */
    public final Long parse(String value) {
        if (value != null) {
            String trimmed = StringsKt.trim((CharSequence) value).toString();
            if (trimmed != null) {
                Long seconds = StringsKt.toLongOrNull(trimmed);
                if (seconds != null) {
                    // Zero is accepted here, so "0" gives a zero margin rather than null.
                    // Out-of-range or non-integer text gives null.
                    Long valid = (0L <= seconds && seconds < 86401L) ? seconds : null;
                    if (valid != null) return valid;
                }
            }
        }
        return null;
    }
}
