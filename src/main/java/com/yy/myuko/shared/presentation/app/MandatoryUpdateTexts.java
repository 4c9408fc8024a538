/*
 * Builds the user-visible auto-retry status text for the download card.
 */
package com.yy.myuko.shared.presentation.app;

import androidx.compose.runtime.internal.StabilityInferred;

/** 下载卡用户可见中文文案。 */
@StabilityInferred(parameters = 1)
public final class MandatoryUpdateTexts {
    public static final MandatoryUpdateTexts INSTANCE = new MandatoryUpdateTexts();

    private MandatoryUpdateTexts() {}

    public static String descAutoRetrying(int attempt, Long seconds) {
        // A null, zero or negative seconds value drops the countdown clause. Attempt 2 with 5
        // seconds gives the long form; with 0 it gives the short form.
        if (seconds != null && seconds > 0L) {
            return "第 " + attempt + " 次自动重试，" + seconds + " 秒后开始";
        }
        return "第 " + attempt + " 次自动重试";
    }
}
