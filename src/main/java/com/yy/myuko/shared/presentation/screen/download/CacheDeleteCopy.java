package com.yy.myuko.shared.presentation.screen.download;

import androidx.compose.runtime.internal.StabilityInferred;

@StabilityInferred(parameters = 1)
public final class CacheDeleteCopy {

    public static final CacheDeleteCopy INSTANCE = new CacheDeleteCopy();

    private CacheDeleteCopy() {
    }

    /**
     * count is inserted unchanged; zero or negative values are not filtered here.
     */
    public final String deleteFailedMessage(int count) {
        return "还有 " + count + " 个没删掉";
    }
}
