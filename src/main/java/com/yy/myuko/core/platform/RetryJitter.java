package com.yy.myuko.core.platform;

import kotlin.jvm.functions.Function0;
import kotlin.random.Random;

public final class RetryJitter {
    public static final RetryJitter INSTANCE = new RetryJitter();
    /**
     * The default yields uniform doubles in [0.0, 1.0). The field is volatile, so readers see the
     * latest assigned source.
     */
    private static volatile Function0<Double> source = () -> nextRandomDouble();

    private RetryJitter() {
    }

    private static final double nextRandomDouble() {
        return Random.Default.nextDouble();
    }

    public final Function0<Double> getSource() {
        return source;
    }
}
