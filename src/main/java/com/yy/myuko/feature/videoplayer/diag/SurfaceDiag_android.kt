package com.yy.myuko.feature.videoplayer.diag

import android.os.SystemClock

fun surfaceDiagClockMs(): Long = SystemClock.elapsedRealtime()

fun surfaceDiagThread(): String {
    val thread = Thread.currentThread()
    // Thread name, JVM thread id and kernel tid together pin down which thread logged.
    return thread.name + '#' + thread.id + " tid=" + android.os.Process.myTid()
}
