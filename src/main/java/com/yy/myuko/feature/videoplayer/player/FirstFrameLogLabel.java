/*
 * Formats the label for a first-frame log line, telling a startup frame from a re-emitted one,
 * through one shared instance.
 */
package com.yy.myuko.feature.videoplayer.player;

import androidx.compose.runtime.internal.StabilityInferred;

@StabilityInferred(parameters = 1)
public final class FirstFrameLogLabel {
    public static final FirstFrameLogLabel INSTANCE;

    private FirstFrameLogLabel() {
    }

    public final String of(boolean reemit, long elapsedMs) {
        // A re-emit prints "-" and ignores elapsedMs, while a startup frame with 420 gives
        // "kind=startup elapsedMs=420".
        return reemit ? "kind=reemit elapsedMs=-" : "kind=startup elapsedMs=" + elapsedMs;
    }

    static {
        FirstFrameLogLabel firstFrameLogLabel = new FirstFrameLogLabel();
        INSTANCE = firstFrameLogLabel;
    }
}
