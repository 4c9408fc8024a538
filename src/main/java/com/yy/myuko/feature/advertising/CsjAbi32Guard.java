package com.yy.myuko.feature.advertising;

import androidx.compose.runtime.internal.StabilityInferred;

import java.util.concurrent.atomic.AtomicInteger;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Guard around CSJ SDK calls: blocked unless {@link AdAbiGate} reports
 * {@code Mode.Full}. A failure while reading the mode counts as blocked.
 */
@StabilityInferred(parameters = 0)
public final class CsjAbi32Guard {

    public static final CsjAbi32Guard INSTANCE = new CsjAbi32Guard();

    /**
     * Counts blocked calls for the process lifetime and is never reset.
     */
    private static final AtomicInteger hits = new AtomicInteger();

    /** Default sink: reports the hit count via {@link AdAbiGate}. */
    private static final Function1<Integer, Unit> systemSink =
            (Integer count) -> {
                AdAbiGate.INSTANCE.logSkipped(
                        "csj_guard hits=" + count,
                        null
                );
                return Unit.INSTANCE;
            };

    /**
     * Volatile so a write to the sink is seen by every thread calling blocked().
     */
    private static volatile Function1<? super Integer, Unit> logSink = systemSink;

    private CsjAbi32Guard() {
        // singleton
    }

    /**
     * Returns {@code true} if the CSJ SDK should NOT be touched this
     * invocation. Invokes the log sink on the first blocked hit and on
     * every 100th one; sink failures are ignored.
     */
    public static final boolean blocked() {
        boolean blocked;
        try {
            // Any mode other than Full blocks the call.
            blocked = AdAbiGate.INSTANCE.getMode() != AdAbiGate.Mode.Full;
        } catch (Throwable e) {
            // If reading the mode threw, the call is treated as blocked.
            blocked = true;
        }
        if (blocked) {
            int count = hits.incrementAndGet();
            // Logs on hits 1, 100, 200 and so on. For example, 250 blocked calls invoke the sink
            // three times.
            if (count == 1 || count % 100 == 0) {
                try {
                    // Sink exceptions are swallowed, so logging cannot change the returned answer.
                    logSink.invoke(count);
                } catch (Throwable ignored) {
                }
            }
        }
        return blocked;
    }
}
