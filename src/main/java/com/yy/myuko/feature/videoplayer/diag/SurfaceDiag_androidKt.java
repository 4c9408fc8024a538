package com.yy.myuko.feature.videoplayer.diag;

import android.os.SystemClock;

public final class SurfaceDiag_androidKt {
    public static final long surfaceDiagClockMs() {
        return SystemClock.elapsedRealtime();
    }

    public static final String surfaceDiagThread() {
        Thread thread = Thread.currentThread();
        // Thread name, JVM thread id and kernel tid together pin down which thread logged.
        return thread.getName() + '#' + thread.getId() + " tid=" + android.os.Process.myTid();
    }
}
